// Stand-in for Fabric's AttachmentTarget (not served here): a game object that carries attachments. Fabric adds it to
// block entities (and entities, levels, chunks); the values live in the AttachmentType, so implementing it needs nothing.
package net.fabricmc.fabric.api.attachment.v1;

public interface AttachmentTarget {
    /** The attached value, or null. */
    default <A> A getAttached(AttachmentType<A> type) {
        // Looked up by equals: equal targets share values, unlike Fabric's per-object storage.
        return type.values.get(this);
    }

    /** The attached value, made by the type's initializer and attached if there was none. */
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        var initializer = type.initializer();
        if (initializer == null) {
            throw new IllegalArgumentException(type + " has no initializer");
        }
        return type.values.computeIfAbsent(this, target -> initializer.get());
    }

    /** Attaches the value (null removes it); returns the previous one. */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return value == null ? type.values.remove(this) : type.values.put(this, value);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return type.values.containsKey(this);
    }

    default <A> A removeAttached(AttachmentType<A> type) {
        return type.values.remove(this);
    }
}

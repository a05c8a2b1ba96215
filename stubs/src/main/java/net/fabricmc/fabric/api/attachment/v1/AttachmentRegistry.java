// Stand-in for Fabric's AttachmentRegistry (not served here): only what Draconic Next calls.
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {
    }

    /** A non-persistent attachment type whose value is made by initializer when first asked for; ids are unique. */
    public static <A> AttachmentType<A> createDefaulted(Identifier id, Supplier<A> initializer) {
        AttachmentType<A> type = new AttachmentType<>(id, Objects.requireNonNull(initializer));
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        }
        return type;
    }
}

// Stand-in for Fabric's AttachmentType (not served here): a kind of value attached to game objects (AttachmentTarget).
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.resources.Identifier;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class AttachmentType<A> {
    private final Identifier identifier;
    private final Supplier<A> initializer;
    // The attached values, by target; a target that is no longer referenced drops its value.
    final Map<AttachmentTarget, A> values = Collections.synchronizedMap(new WeakHashMap<>());

    AttachmentType(Identifier identifier, Supplier<A> initializer) {
        this.identifier = identifier;
        this.initializer = initializer;
    }

    public Identifier identifier() {
        return identifier;
    }

    /** Makes the default value, or null if the type has none. */
    public Supplier<A> initializer() {
        return initializer;
    }

    @Override
    public String toString() {
        return "AttachmentType{" + identifier + "}";
    }
}

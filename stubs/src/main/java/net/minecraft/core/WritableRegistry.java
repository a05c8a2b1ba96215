// Stand-in for Minecraft's WritableRegistry (not served here): a registry that takes new entries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.List;

public interface WritableRegistry<T> extends Registry<T> {
    /**
     * Minecraft's also takes a RegistrationInfo.
     */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    // Replaces what the tag holds (what a data pack's tag file says).
    void bindTag(TagKey<T> tag, List<Holder<T>> members);
}

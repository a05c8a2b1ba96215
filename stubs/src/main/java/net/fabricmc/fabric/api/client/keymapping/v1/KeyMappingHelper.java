// Stand-in for Fabric's KeyMappingHelper (not served here): the mod's key mappings, kept for the host.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping is already registered");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The registered mappings, in order. */
    public static List<KeyMapping> keyMappings() {
        return List.copyOf(MAPPINGS);
    }
}

// Stand-in for NeoForge's RegisterKeyMappingsEvent (not served here): posted on the mod bus; keeps the key mappings
// and categories registered.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps mappings and categories in registration order and rejects an equal duplicate with
 * IllegalArgumentException; the accessors return immutable snapshots.
 */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void register(KeyMapping mapping) {
        if (mappings.contains(mapping)) throw new IllegalArgumentException("Key mapping is already registered");
        mappings.add(mapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Key category is already registered");
        categories.add(category);
    }

    public List<KeyMapping> mappings() {
        return List.copyOf(mappings);
    }

    public List<KeyMapping.Category> categories() {
        return List.copyOf(categories);
    }
}

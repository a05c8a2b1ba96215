// Stand-in for Fabric's HudElementRegistry (not served here): the HUD elements by id, in drawing order, kept for the host.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Collections;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {
    }

    /** Adds an element drawn after (above) all others. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** The elements in drawing order (for the host's frame). */
    public static java.util.List<HudElement> elements() {
        synchronized (ELEMENTS) {
            return java.util.List.copyOf(ELEMENTS.values());
        }
    }

    /** The element registered under the id, or null. */
    public static HudElement get(Identifier id) {
        return ELEMENTS.get(id);
    }
}

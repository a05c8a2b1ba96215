// Stand-in for NeoForge's RegisterGuiLayersEvent (not served here): posted on the mod bus; keeps the HUD layers in
// drawing order by id.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /** Adds a layer drawn above all others. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Duplicate GUI layer " + id);
    }

    /** The layers, in drawing order. */
    public Map<Identifier, GuiLayer> layers() {
        return java.util.Collections.unmodifiableMap(new LinkedHashMap<>(layers));
    }
}

// Stand-in for Jade's ITooltip (not served here): only what Draconic Next calls; keeps the lines. Nothing is drawn.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import snownee.jade.api.view.EnergyView;

import java.util.ArrayList;
import java.util.List;

// The overlay's content: text lines, then the energy bars (added by the host from the energy-storage providers).
public final class ITooltip {
    private final List<Component> lines = new ArrayList<>();
    private final List<EnergyView> energy = new ArrayList<>();

    public void add(Component line) {
        lines.add(line);
    }

    public void addEnergy(EnergyView view) {
        energy.add(view);
    }

    public List<Component> lines() {
        return lines;
    }

    public List<EnergyView> energy() {
        return energy;
    }
}

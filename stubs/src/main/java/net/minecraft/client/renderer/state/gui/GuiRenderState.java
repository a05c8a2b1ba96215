// Stand-in for Minecraft's GuiRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** What the GUI queued this frame, by stratum. Nothing draws it. */
public class GuiRenderState {
    public boolean isHudHidden;
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>(List.of(new ArrayList<>()));

    public void addGuiElement(GuiElementRenderState element) {
        strata.get(strata.size() - 1).add(element);
    }

    public void nextStratum() {
        strata.add(new ArrayList<>());
    }

    public List<GuiElementRenderState> elements() {
        List<GuiElementRenderState> all = new ArrayList<>();
        strata.forEach(all::addAll);
        return all;
    }

    public void reset() {
        strata.clear();
        strata.add(new ArrayList<>());
    }
}

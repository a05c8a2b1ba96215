// Stand-in for JEI's ITooltipBuilder (not served here): only what Draconic Next calls.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

// A tooltip's lines, in the order added.
public final class ITooltipBuilder {
    private final List<Component> lines = new ArrayList<>();

    public void add(Component line) {
        lines.add(line);
    }

    public List<Component> lines() {
        return lines;
    }
}

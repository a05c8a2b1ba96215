// Stand-in for JEI's IRecipeLayoutBuilder (not served here): only what Draconic Next calls.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

// A recipe's slots as its category lays them out, and the slots linked to cycle together.
public final class IRecipeLayoutBuilder {
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();
    private final List<List<IRecipeSlotBuilder>> focusLinks = new ArrayList<>();

    public IRecipeSlotBuilder addInputSlot(int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(false, x, y);
        slots.add(slot);
        return slot;
    }

    public IRecipeSlotBuilder addOutputSlot(int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(true, x, y);
        slots.add(slot);
        return slot;
    }

    public void createFocusLink(IRecipeSlotBuilder... linked) {
        focusLinks.add(List.of(linked));
    }

    public List<IRecipeSlotBuilder> slots() {
        return slots;
    }

    public List<List<IRecipeSlotBuilder>> focusLinks() {
        return focusLinks;
    }
}

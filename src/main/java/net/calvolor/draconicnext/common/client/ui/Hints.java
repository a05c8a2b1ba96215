package net.calvolor.draconicnext.common.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The hover hints of a screen or overlay, each {@link Hint} a rectangle paired with its tip.
 *
 * <p>The set is an ordered list and the first hit wins, so topmost elements are added first.
 */
public final class Hints {

    private final List<Hint> hints = new ArrayList<>();

    /** Registers a hint and returns it, for keeping the reference. */
    public Hint add(Hint hint) {
        this.hints.add(hint);
        return hint;
    }

    /** Forgets {@code hint}, the reverse of registration, for a redirect being swapped out. */
    public void remove(Hint hint) {
        // Hint does not override equals, so only the same instance is removed.
        this.hints.remove(hint);
    }

    public void clear() {
        this.hints.clear();
    }

    /** Advances every hint's dwell timer, called once per screen tick. */
    public void tick() {
        // Each hint counts against the hover its last paint recorded.
        for (Hint hint : hints) {
            hint.tick();
        }
    }

    /**
     * Shows the first hint under the pointer, once its dwell time has elapsed.
     *
     * @param allowed false while something above covers the pointer, so a tip never paints
     *     through something closer to the eye.
     * @return whether a tip was shown, so callers may skip their own tool tips for the frame.
     */
    public boolean paint(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean allowed) {
        boolean shown = false;
        for (Hint hint : hints) {
            // After one hint shows, later ones get allowed false. Their hover clears and their
            // dwell resets, so the order of add decides which wins.
            shown |= hint.paint(g, mouseX, mouseY, allowed && !shown);
        }

        return shown;
    }
}

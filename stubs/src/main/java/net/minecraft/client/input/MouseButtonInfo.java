// Stand-in for Minecraft's MouseButtonInfo (not served here): only what Draconic Next calls.
package net.minecraft.client.input;

/** Which mouse button, with the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {
    public MouseButtonInfo(int button) {
        this(button, 0);
    }

    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & 4) != 0;
    }
}

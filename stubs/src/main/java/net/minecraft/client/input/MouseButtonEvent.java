// Stand-in for Minecraft's MouseButtonEvent (not served here): only what Draconic Next calls.
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, new MouseButtonInfo(button));
    }

    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasShiftDown() {
        return buttonInfo.hasShiftDown();
    }
}

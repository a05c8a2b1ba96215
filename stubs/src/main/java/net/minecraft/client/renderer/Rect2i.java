// Stand-in for Minecraft's Rect2i (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

// A screen rectangle: left, top, width, height.
public final class Rect2i {
    private final int x, y, width, height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

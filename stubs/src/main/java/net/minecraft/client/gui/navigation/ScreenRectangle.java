// Stand-in for Minecraft's ScreenRectangle (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Unlike Minecraft's ScreenRectangle, which holds a ScreenPosition plus width and height, this
 * stub stores x and y directly as record fields.
 */
public record ScreenRectangle(int x, int y, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }

    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean containsPoint(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left(), other.left());
        int t = Math.max(top(), other.top());
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The smallest rectangle holding this one after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int[][] corners = {{left(), top()}, {right(), top()}, {left(), bottom()}, {right(), bottom()}};
        Vector2f p = new Vector2f();
        for (int[] c : corners) {
            pose.transformPosition(c[0], c[1], p);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        int x0 = (int) Math.floor(minX);
        int y0 = (int) Math.floor(minY);
        return new ScreenRectangle(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }
}

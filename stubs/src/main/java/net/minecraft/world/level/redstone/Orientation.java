// Stand-in for Minecraft's Orientation (not served here): only what Draconic Next calls.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction a neighbour update came from; levels here pass null (no orientation). */
public final class Orientation {
    private final Direction front;
    private final Direction up;

    private Orientation(Direction front, Direction up) {
        this.front = front;
        this.up = up;
    }

    public static Orientation of(Direction front, Direction up) { return new Orientation(front, up); }

    public Direction getFront() { return front; }

    public Direction getUp() { return up; }
}

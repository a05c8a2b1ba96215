// Stand-in for Minecraft's Rotation (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Rotation about the vertical axis, in quarter turns clockwise (seen from above). */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) & 3];
    }

    /** A rotation value out of positionCount steps per full turn (e.g. 16 for banners), turned by this rotation. */
    public int rotate(int rotation, int positionCount) {
        return (rotation + positionCount * ordinal() / 4) % positionCount;
    }

    public Direction rotate(Direction direction) {
        for (int i = 0; i < 4; i++) {
            if (HORIZONTAL[i] == direction) return HORIZONTAL[(i + ordinal()) & 3];
        }
        return direction; // UP and DOWN stay
    }
}

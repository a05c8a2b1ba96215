// Stand-in for Minecraft's Mirror (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,   // flips north and south
    FRONT_BACK;   // flips east and west

    /** The rotation that maps the given facing to its mirror image. */
    public Rotation getRotation(Direction direction) {
        boolean flipped = switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
        };
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    /** A rotation value out of positionCount steps per full turn, mirrored. */
    public int mirror(int rotation, int positionCount) {
        return switch (this) {
            case NONE -> rotation;
            case LEFT_RIGHT -> Math.floorMod(positionCount / 2 - rotation, positionCount);
            case FRONT_BACK -> Math.floorMod(-rotation, positionCount);
        };
    }

    public Direction mirror(Direction direction) {
        return getRotation(direction).rotate(direction);
    }
}

package net.calvolor.draconicnext.api.crystal;

/** A block position, free of Minecraft types. */
public record GridPosition(int x, int y, int z) {
    /** @return whether {@code other} lies within {@code range} blocks (straight-line distance) */
    public boolean within(GridPosition other, int range) {
        long dx = (long) x - other.x, dy = (long) y - other.y, dz = (long) z - other.z;
        return dx * dx + dy * dy + dz * dz <= (long) range * range;
    }
}

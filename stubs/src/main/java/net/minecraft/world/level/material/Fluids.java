// Stand-in for Minecraft's Fluids (not served here): only what Draconic Next calls.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(0);
    public static final Fluid WATER = new Fluid(5);
    public static final Fluid LAVA = new Fluid(30);

    private Fluids() {}
}

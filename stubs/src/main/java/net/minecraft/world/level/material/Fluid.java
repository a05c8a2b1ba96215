// Stand-in for Minecraft's Fluid (not served here): only what Draconic Next calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

/** A kind of fluid; it does not flow here, so a scheduled fluid tick does nothing. */
public class Fluid {
    private final int tickDelay;
    private final FluidState defaultState;

    public Fluid(int tickDelay) {
        this.tickDelay = tickDelay;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }

    /**
     * Level is ignored here; Minecraft's lava delay depends on the dimension.
     */
    public int getTickDelay(LevelReader level) { return tickDelay; }

    public boolean isSame(Fluid other) { return other == this; }
}

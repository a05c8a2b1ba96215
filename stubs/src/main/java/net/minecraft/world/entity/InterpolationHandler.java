// Stand-in for Minecraft's InterpolationHandler (not served here): client-side smoothing of an entity's position;
// nothing to smooth here.
package net.minecraft.world.entity;

public class InterpolationHandler {
    private final Entity entity;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    public void interpolate() {}
}

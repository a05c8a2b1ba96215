// Stand-in for Minecraft's Frustum (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; everything counts as visible here. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }

    public void prepare(double camX, double camY, double camZ) {
    }
}

// Stand-in for Minecraft's TrialSpawnerRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.SpawnerRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

public final class TrialSpawnerRenderer {
    private TrialSpawnerRenderer() {
    }

    /** Fills the spawner state from the display entity and its spin. */
    public static void extractSpawnerData(SpawnerRenderState state, float partialTicks, Entity displayEntity,
                                          EntityRenderDispatcher dispatcher, double oSpin, double spin) {
        if (displayEntity == null) {
            return;
        }
        state.displayEntity = dispatcher.extractEntity(displayEntity, partialTicks);
        state.displayEntity.lightCoords = state.lightCoords;
        state.spin = (float) (oSpin + (spin - oSpin) * partialTicks) * 10.0F;
        state.scale = 0.53125F / Math.max(Math.max(displayEntity.getBbWidth(), displayEntity.getBbHeight()), 1.0F);
    }
}

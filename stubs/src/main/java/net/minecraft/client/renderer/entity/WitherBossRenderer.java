// Stand-in for Minecraft's WitherBossRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/** The wither renderer (its model and layers are not modelled here). */
public class WitherBossRenderer extends EntityRenderer<WitherBoss, LivingEntityRenderState> {
    public WitherBossRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0F;
    }

    /**
     * The state is a plain LivingEntityRenderState; Minecraft creates a WitherRenderState.
     */
    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }
}

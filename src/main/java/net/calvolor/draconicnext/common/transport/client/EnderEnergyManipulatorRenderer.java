/*
 * draws the ender energy manipulator entity as the manipulator item floating in fixed display
 * mode. extractRenderState fills a State each frame with the item model for a lazily made
 * manipulator stack and whether the ritual stage counts as feeding. submit only reads that state:
 * it bobs and spins the item, throbs it while feeding, then hands over to the base renderer.
 */
package net.calvolor.draconicnext.common.transport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual;
import net.calvolor.draconicnext.common.transport.EnderEnergyManipulatorEntity;
import net.calvolor.draconicnext.common.transport.TransportContent;

// draw the manipulator item bobbing and spinning, throbbing while it feeds
public final class EnderEnergyManipulatorRenderer extends EntityRenderer<EnderEnergyManipulatorEntity, EnderEnergyManipulatorRenderer.State>
{
    /**
     * made on the first extract, then reused for every manipulator this renderer draws
     */
    private ItemStack skull;
    private final ItemModelResolver items;

    public static final class State extends EntityRenderState
    {
        final ItemStackRenderState item = new ItemStackRenderState();
        boolean feeding;
    }

    public EnderEnergyManipulatorRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        items = context.getItemModelResolver();
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(EnderEnergyManipulatorEntity entity, State state, float partialTicks)
    {
        super.extractRenderState(entity, state, partialTicks);
        if (skull == null){skull = new ItemStack(TransportContent.get().manipulator.get());}
        items.updateForNonLiving(state.item, skull, ItemDisplayContext.FIXED, entity);

        ManipulatorRitual.Stage stage = entity.stage();
        // only HARVEST and SUMMON count as feeding, any other stage draws without the throb
        state.feeding = stage == ManipulatorRitual.Stage.HARVEST || stage == ManipulatorRitual.Stage.SUMMON;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera)
    {
        pose.pushPose();
        // bobs 0.12 either side of the spawn height, and a full cycle is 2π*14, about 88 ticks
        pose.translate(0, Math.sin(state.ageInTicks / 14.0) * 0.12, 0);
        // 1.6 degrees a tick, so one full turn takes 225 ticks
        pose.mulPose(Axis.YP.rotationDegrees(state.ageInTicks * 1.6f));
        if(state.feeding)
        {
            // scale swings between 0.92 and 1.08, one cycle every 2π*4, about 25 ticks
            float throb = 1 + 0.08F * (float) Math.sin(state.ageInTicks / 4.0);
            pose.scale(throb, throb, throb);
        }
        state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        // pop before super.submit so whatever the base renderer adds isn't bobbed, spun or scaled
        pose.popPose();

        super.submit(state, pose, collector, camera);
    }
}

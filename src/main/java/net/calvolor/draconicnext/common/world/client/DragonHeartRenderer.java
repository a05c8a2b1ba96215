package net.calvolor.draconicnext.common.world.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.world.DragonHeartEntity;

/**
 * Renders the {@link DragonHeartEntity} as the dragon heart item, full bright and turning, inside a red glow. It grows
 * from a speck to full size while it forms and beats like a heart, faster once it homes on a player.
 */
public final class DragonHeartRenderer extends EntityRenderer<DragonHeartEntity, DragonHeartRenderer.State> {
    /** Height of the heart's centre above the entity position (where its particles gather). */
    private static final float CENTRE = 0.55F;
    /** Item scale once fully formed. */
    private static final float FULL_SIZE = 1.6F;
    /** Glow radius once fully formed. */
    private static final float GLOW_RADIUS = 1.5F;
    private static final int GLOW_SEGMENTS = 24;

    public static final class State extends EntityRenderState {
        public final ItemStackRenderState item = new ItemStackRenderState();
        /** Formation progress, 0 to 1. */
        public float formed;
        public boolean seeking;
    }

    private final ItemModelResolver items;
    /** The dragon heart item, looked up on first use; empty without the item. */
    private ItemStack heart;

    public DragonHeartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected int getBlockLightLevel(DragonHeartEntity entity, BlockPos pos) {
        return 15;
    }

    @Override
    protected boolean affectedByCulling(DragonHeartEntity entity) {
        // The heart and its glow grow past the entity's box.
        return false;
    }

    @Override
    public void extractRenderState(DragonHeartEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.formed = entity.formed(partialTicks);
        state.seeking = entity.seeking();
        if (this.heart == null) {
            Supplier<Item> item = DraconicNext.content().items.get("dragon_heart");
            this.heart = item == null ? ItemStack.EMPTY : new ItemStack(item.get());
        }
        this.items.updateForNonLiving(state.item, this.heart, ItemDisplayContext.FIXED, entity);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        float grown = state.formed * state.formed * (3.0F - 2.0F * state.formed);
        float beat = heartbeat(state.ageInTicks, state.seeking ? 14.0F : 24.0F);
        float size = (0.1F + (FULL_SIZE - 0.1F) * grown) * (1.0F + 0.08F * beat);

        pose.pushPose();
        pose.translate(0.0F, CENTRE, 0.0F);

        submitGlow(pose, collector, camera, GLOW_RADIUS * (0.2F + 0.8F * grown) * (1.0F + 0.15F * beat),
                (0.25F + 0.35F * beat) * (0.3F + 0.7F * grown));

        if (!state.item.isEmpty()) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(state.ageInTicks * 3.0F));
            pose.scale(size, size, size);
            state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        pose.popPose();

        super.submit(state, pose, collector, camera);
    }

    /** A double thump per period, 0 to about 1. */
    private static float heartbeat(float ticks, float period) {
        float phase = (ticks % period) / period;
        float first = phase * 9.0F;
        float second = (phase - 0.22F) * 11.0F;
        return Mth.clamp((float) (Math.exp(-first * first) + 0.6 * Math.exp(-second * second)), 0.0F, 1.0F);
    }

    /** A camera-facing additive disc, bright red at the centre and fading out to its rim. */
    private static void submitGlow(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera,
                                   float radius, float intensity) {
        if (radius <= 0.0F || intensity <= 0.0F) {
            return;
        }
        int centre = premultiplied(1.0F, 0.18F, 0.26F, intensity);
        int rim = 0xFF000000;
        pose.pushPose();
        pose.mulPose(camera.orientation);
        collector.submitCustomGeometry(pose, DERenderTypes.additiveColor(), (matrices, buffer) -> {
            for (int segment = 0; segment < GLOW_SEGMENTS; segment++) {
                float a0 = Mth.TWO_PI * segment / GLOW_SEGMENTS;
                float a1 = Mth.TWO_PI * (segment + 1) / GLOW_SEGMENTS;
                buffer.addVertex(matrices, 0.0F, 0.0F, 0.0F).setColor(centre);
                buffer.addVertex(matrices, Mth.cos(a0) * radius, Mth.sin(a0) * radius, 0.0F).setColor(rim);
                buffer.addVertex(matrices, Mth.cos(a1) * radius, Mth.sin(a1) * radius, 0.0F).setColor(rim);
                buffer.addVertex(matrices, 0.0F, 0.0F, 0.0F).setColor(centre);
            }
        });
        pose.popPose();
    }

    /** Full alpha with the colour scaled by the intensity, so the glow adds light whatever the blend. */
    private static int premultiplied(float red, float green, float blue, float intensity) {
        float a = Mth.clamp(intensity, 0.0F, 1.0F);
        return 0xFF000000
                | (int) (red * a * 255.0F) << 16
                | (int) (green * a * 255.0F) << 8
                | (int) (blue * a * 255.0F);
    }
}

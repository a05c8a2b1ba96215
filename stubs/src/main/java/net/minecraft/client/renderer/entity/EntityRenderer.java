// Stand-in for Minecraft's EntityRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Turns an entity into a render state, then submits that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        // Invisibility is always false here, while Minecraft takes it from the entity.
        state.isInvisible = false;
        state.isDiscrete = entity.isShiftKeyDown();
        state.displayFireAnimation = entity.isOnFire();
        state.nameTag = entity.hasCustomName() ? entity.getCustomName() : null;
        state.lightCoords = getPackedLightCoords(entity, partialTicks);
        state.shadowRadius = shadowRadius;
        state.outlineColor = 0;
    }

    /** Full sky light, with the block light from {@link #getBlockLightLevel}. */
    public final int getPackedLightCoords(T entity, float partialTicks) {
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        // Sky light is always 15 here and block light is 15 only while the entity burns, otherwise
        // 0, while Minecraft reads both from the level at that position. For example, a burning
        // entity packs to 15 << 4 | 15 << 20 = 0xF000F0.
        return getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : 0;
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return !affectedByCulling(entity) || frustum.isVisible(entity.getBoundingBox().inflate(0.5D));
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete,
                    state.lightCoords, camera);
        }
    }
}

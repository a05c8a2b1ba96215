/*
 * Client-side rendering for the energy infuser, fed by two paths. tick lazily attaches an Effects
 * object to the block entity and advances its sparks on every call; only while the infuser is
 * charging does it also advance the spin angle and spawn particles that drift toward the floating
 * item. Each frame, extractRenderState copies the slot 0 item, the interpolated angle and a flat
 * spark array into State, and submit draws the wing sprites, the item and the sparks from that
 * snapshot alone. The wings are extruded sprites built face by face through sprite and quad.
 */
package net.calvolor.draconicnext.common.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;

/** Draws the Energy Infuser: a spinning floating item over the altar plus an orbiting spark effect while charging. */
public final class EnergyInfuserRenderer implements BlockEntityRenderer<EnergyInfuserBlockEntity, EnergyInfuserRenderer.State> {
	/**
	 * Per-block client effect data, stored on the block entity through clientEffects; rotation is
	 * in degrees and nothing here wraps it, so it keeps growing while the infuser charges.
	 */
	public static final class Effects {
		float rotation;
		final DEEffects.SparkList sparks = new DEEffects.SparkList();
		final Random random = new Random();
	}

	public static void tick(EnergyInfuserBlockEntity infuser) {
		// Reuses the stored Effects when one exists, and storing it back on every call means the
		// first tick attaches a fresh one.
		var e = infuser.clientEffects() instanceof Effects existing ? existing : new Effects();
		infuser.clientEffects(e);
		// Sparks advance even when the infuser is idle, so particles already spawned finish their
		// motion after charging stops.
		e.sparks.tick();

		if (!infuser.charging()) return;
		// Spin speed scales with the block's spin value: 0.5 degrees per tick at spin 0, rising
		// linearly to 2 degrees per tick at the configured maximum.
		e.rotation += 0.5F + 1.5F * infuser.spin() / DraconicNext.core().machineRules().infuserMaxSpin();

		var pos = infuser.getBlockPos();
		// The target is the block-local point where submit places the item, so every particle
		// converges on the item.
		var target = Vec3.atLowerCornerOf(pos).add(0.5, 0.7, 0.5);
		// Four angles 90 degrees apart, offset by the current rotation, with two particles per
		// angle, so each charging tick adds eight particles.
		for (int i = 0; i < 4; i++) {
			double angle = e.rotation / 180F * Math.PI + i * (Math.PI / 2D);
			// The non-spark particle starts on a fixed ring of radius 0.33 at height 0.8.
			e.sparks.add(new InfuserParticle(e.random, Vec3.atLowerCornerOf(pos).add(0.5 + Math.sin(angle) * 0.33, 0.8, 0.5 + Math.cos(angle) * 0.33), target, false));
			// The spark starts at a random radius of 0.4 to 1.1 and a height of 0.45 to 0.9, along
			// the same angle.
			double radius = 0.4 + e.random.nextDouble() * 0.7;
			double height = e.random.nextDouble() * 0.45;
			e.sparks.add(new InfuserParticle(e.random, Vec3.atLowerCornerOf(pos).add(0.5 + Math.sin(angle) * radius, 0.45 + height, 0.5 + Math.cos(angle) * radius), target, true));
		}
	}

	/**
	 * A particle that travels toward a fixed target; the spark flag chooses between the cyan
	 * flashing behaviour and a plain shrinking red particle held on one texture frame.
	 */
	private static final class InfuserParticle extends DEEffects.Spark {
		private final Vec3 target;
		private final boolean spark;

		InfuserParticle(Random random, Vec3 pos, Vec3 target, boolean spark) {
			super(random, pos);
			this.target = target;
			this.spark = spark;
			maxAge = 60;
			scale = 0.5F;
			if (spark) {
				red = 0F;
				green = 1F;
				blue = 1F;
			} else {
				red = 1F;
				green = 0.2F;
				blue = 0F;
				texY = texX = 0;
				randomFrame = false;
			}
		}

		@Override
		protected void update() {
			var here = new Vec3(x, y, z);
			var dir = target.subtract(here);
			double distance = dir.length();
			// Each update moves the particle a fixed 0.01 blocks along the unit direction; the
			// distance check avoids a division by zero when the particle sits exactly on the
			// target.
			if (distance > 0.0D) {
				dir = dir.scale(0.01D / distance);
				x += dir.x;
				y += dir.y;
				z += dir.z;
			}
			if (!spark) {
				scale -= 0.01F;
				// A non-spark starts at scale 0.5 and loses 0.01 per update, so it lasts about 50
				// updates unless it gets within 0.01 of the target first.
				if (distance < 0.01D || scale <= 0F) removed = true;
				return;
			}

			// A spark shows a large, faint first frame, then at age 3 switches to texture row 1 at
			// normal size and full opacity.
			if (age < 1) {
				scale = 2F;
				alpha = 0.2F;
				texY = texX = 0;
			} else if (age == 3) {
				texY = 1;
				scale = 0.5F;
				alpha = 1F;
			}

			scale -= 0.01F;
			// Within 0.01 of the target, the spark is drawn large and faint again.
			if (distance < 0.01D) {
				scale = 2F;
				alpha = 0.2F;
				texY = texX = 0;
			}
			if (scale <= 0F) removed = true;
		}
	}

	/**
	 * Per-frame snapshot handed from extractRenderState to submit; sparks holds the flat array
	 * from SparkList.extract and is empty when no effects exist.
	 */
	public static final class State extends BlockEntityRenderState {
		final ItemStackRenderState item = new ItemStackRenderState();
		float rotation;
		float[] sparks = new float[0];
	}

	private static final float PIXEL = 1F / 128F;

	private static final Identifier DECORATION = DraconicNext.id("textures/blocks/energy_infuser/energy_infuser_decoration.png");

	private final ItemModelResolver items;

	public EnergyInfuserRenderer(BlockEntityRendererProvider.Context context) {
		items = context.itemModelResolver();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(EnergyInfuserBlockEntity infuser, State state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
		BlockEntityRenderer.super.extractRenderState(infuser, state, partialTick, camera, overlay);
		// Uses the block position hash as the model seed, so the same block resolves the item
		// model the same way on every frame.
		items.updateForTopItem(state.item, infuser.getItem(0), ItemDisplayContext.FIXED, infuser.getLevel(), null, infuser.getBlockPos().hashCode());
		if (infuser.clientEffects() instanceof Effects e) {
			// While charging, the partial tick is added to the angle so the spin keeps moving
			// between ticks; when idle, the last angle is held.
			state.rotation = e.rotation + (infuser.charging() ? partialTick : 0F);
			state.sparks = e.sparks.extract(infuser.getBlockPos(), partialTick);
		} else {
			// No Effects yet means tick has not run for this block, so nothing spins and no sparks
			// are drawn.
			state.rotation = 0F;
			state.sparks = new float[0];
		}
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		submitWings(state, pose, collector);

		if (!state.item.isEmpty()) {
			pose.pushPose();
			// This is the same point as the particle target in tick; the item is drawn at half
			// size and turns with the angle given to the first wing.
			pose.translate(0.5, 0.7, 0.5);
			pose.scale(0.5F, 0.5F, 0.5F);
			pose.mulPose(Axis.YN.rotationDegrees(state.rotation));
			state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
			pose.popPose();
		}
		DEEffects.submitSparks(pose, collector, camera, state.sparks);
	}

	/**
	 * Draws four 92 by 51 texel sprites and one 32 by 32 sprite from the decoration texture, all
	 * inside one pushed pose.
	 */
	private static void submitWings(State state, PoseStack pose, SubmitNodeCollector collector) {
		RenderType type = RenderTypes.entityCutout(DECORATION);
		int light = state.lightCoords;
		pose.pushPose();
		pose.translate(-0.64F, 0.365F, 0.51F);
		pose.scale(0.7F, 0.7F, 0.7F);

		float shift = 0.025F;
		// Pose changes inside the loop are never undone, so each wing builds on the previous one:
		// wing 0 turns by the current rotation, and wings 1 to 3 each add 90 degrees about a pivot
		// at x 1.62, shifted 0.025 in z.
		for (int wing = 0; wing < 4; wing++) {
			float turn = wing == 0 ? state.rotation : 90F;
			pose.translate(1.62F, 0F, -shift);
			pose.mulPose(Axis.YP.rotationDegrees(turn));
			pose.translate(-1.62F, 0F, shift);
			collector.submitCustomGeometry(pose, type, (p, buffer) -> sprite(p, buffer, 0.71875F, 0F, 0F, 0.3984375F, 92, 51, 0.0625F, light));
		}

		// Continues from the last wing's pose, then lays the square sprite flat by turning it 90
		// degrees about Y and X and scaling it by 1.4.
		pose.translate(1.26F, 0F, 0.31F);
		pose.mulPose(Axis.YP.rotationDegrees(90F));
		pose.mulPose(Axis.XP.rotationDegrees(90F));
		pose.scale(1.4F, 1.4F, 1.4F);
		collector.submitCustomGeometry(pose, type, (p, buffer) -> sprite(p, buffer, 0.2578125F, 0.3984375F, 0F, 0.6484375F, 32, 32, 0.0625F, light));
		pose.popPose();
	}

	/**
	 * Builds a textured slab with its front face at z 0 and its back face at z minus inflate, plus
	 * one thin side quad per texel column and row, so the edges follow the sprite's outline. U
	 * runs from maxU at x 0 to minU at the far edge, which mirrors the image horizontally.
	 */
	private static void sprite(PoseStack.Pose pose, VertexConsumer buffer, float maxU, float minV, float minU, float maxV, int textureWidth, int textureHeight, float inflate, int light) {
		float texel = 1F / 64F;
		// At 64 texels per unit, a 92-texel width becomes 1.4375 units and a 51-texel height
		// becomes 0.796875 units.
		float width = textureWidth * texel, height = textureHeight * texel, depth = -inflate;
		quad(pose, buffer, light, 0F, 0F, 1F, new float[][]{{0F,0F,0F,maxU,maxV},{width,0F,0F,minU,maxV},{width,height,0F,minU,minV},{0F,height,0F,maxU,minV}});
		quad(pose, buffer, light, 0F, 0F, -1F, new float[][]{{0F,height,depth,maxU,minV},{width,height,depth,minU,minV},{width,0F,depth,minU,maxV},{0F,0F,depth,maxU,maxV}});
		// This is half a texel in UV units; subtracting it samples each side quad at the centre of
		// its column or row, so column 0 of 92 samples at maxU minus half a texel step.
		float texelU = 0.5F * (maxU - minU) / textureWidth, texelV = 0.5F * (maxV - minV) / textureHeight;
		for (int column = 0; column < textureWidth; column++) {
			float u = maxU + (minU - maxU) * column / textureWidth - texelU;
			float x0 = column * texel, x1 = (column + 1) * texel;
			quad(pose, buffer, light, -1F, 0F, 0F, new float[][]{{x0,0F,depth,u,maxV},{x0,0F,0F,u,maxV},{x0,height,0F,u,minV},{x0,height,depth,u,minV}});
			quad(pose, buffer, light, 1F, 0F, 0F, new float[][]{{x1,height,depth,u,minV},{x1,height,0F,u,minV},{x1,0F,0F,u,maxV},{x1,0F,depth,u,maxV}});
		}
		for (int row = 0; row < textureHeight; row++) {
			float v = maxV + (minV - maxV) * row / textureHeight - texelV;
			float y0 = row * texel, y1 = (row + 1) * texel;
			quad(pose, buffer, light, 0F, 1F, 0F, new float[][]{{0F,y1,0F,maxU,v},{width,y1,0F,minU,v},{width,y1,depth,minU,v},{0F,y1,depth,maxU,v}});
			quad(pose, buffer, light, 0F, -1F, 0F, new float[][]{{width,y0,0F,minU,v},{0F,y0,0F,maxU,v},{0F,y0,depth,maxU,v},{width,y0,depth,minU,v}});
		}
	}

	private static void quad(PoseStack.Pose pose, VertexConsumer buffer, int light, float nx, float ny, float nz, float[][] vertices) {
		// Every vertex is opaque white with no overlay, so its colour comes only from the texture
		// and the given light.
		for (float[] v : vertices) buffer.addVertex(pose, v[0], v[1], v[2]).setColor(0xFFFFFFFF).setUv(v[3], v[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
	}
}

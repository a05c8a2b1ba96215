/*
 * Rendering happens in two stages. First, extractRenderState copies everything into State: it
 * shows the item in slot 1 over the one in slot 0, and it either derives an idle spin from game
 * time or interpolates the FusionCraftingEffects data into block-relative Ball and Arc records
 * plus burst, glow and flash levels. Then submit reads only State and issues separate geometry
 * batches for crystals and bursts, arcs, shader flares and sparks. Effect positions are converted
 * to block-relative coordinates so that all geometry uses the block-local pose.
 */
package net.calvolor.draconicnext.common.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

/**
 * Renders the Fusion Crafting Core.
 * Idle, the core's item spins above it.
 * While crafting it draws the effects held by {@link FusionCraftingEffects}:
 * energy balls, arcs between them, a glow as the energy collapses into the
 * core, and a burst once the craft is done.
 */
public final class FusionCoreRenderer implements BlockEntityRenderer<FusionCoreBlockEntity, FusionCoreRenderer.State> {
	/**
	 * The block centre in block-local coordinates, where the burst and both flare billboards are
	 * placed.
	 */
	private static final Vec3 CENTRE = new Vec3(0.5D, 0.5D, 0.5D);

	/** How far the render bounding box extends around the core. */
	private static final double REACH = 17D;

	/**
	 * An interpolated, block-relative snapshot of one energy ball, used by the crystal and flare
	 * passes.
	 */
	record Ball(Vec3 pos, float radius, float spin, float tilt, int tint, float dark, float red, float alpha) {}

	/**
	 * Arc endpoints already resolved to block-relative points; seed, width and jag pass straight
	 * to FusionCrystals.arc.
	 */
	record Arc(Vec3 from, Vec3 to, long seed, float width, float jag, float alpha) {}

	public static final class State extends BlockEntityRenderState {
		final ItemStackRenderState item = new ItemStackRenderState();
		float spin;
		float time;
		boolean hideItem;
		Vec3 eye = Vec3.ZERO;
		List<Ball> balls = List.of();
		List<Arc> arcs = List.of();
		float burstRadius, burstAlpha, burstSpin;
		float glow, flash;
		long burstSeed;
		float[] sparks = new float[0];
	}

	private final ItemModelResolver items;

	public FusionCoreRenderer(BlockEntityRendererProvider.Context context) {
		items = context.itemModelResolver();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(FusionCoreBlockEntity core, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(core, state, partialTicks, cameraPosition, breakProgress);
		BlockPos pos = core.getBlockPos();
		// Custom geometry is submitted at the block-local origin, so the camera
		// position is converted to a block-relative eye point.
		state.eye = cameraPosition.subtract(pos.getX(), pos.getY(), pos.getZ());
		state.time = DEShaders.wrap(DEShaders.time() / 20.0D, 1000.0D);
		// Slot 1 is shown whenever it holds something; otherwise slot 0 is shown.
		ItemStack visible = !core.getItem(1).isEmpty() ? core.getItem(1) : core.getItem(0);
		items.updateForTopItem(state.item, visible, ItemDisplayContext.FIXED, core.getLevel(), null, pos.hashCode());
		// Everything is cleared first, so that the idle return below and any crafting branch that
		// skips glow, flash or burst leave those values at zero or empty.
		state.balls = new ArrayList<>();
		state.arcs = new ArrayList<>();
		state.flash = state.glow = 0F;
		state.burstAlpha = state.burstRadius = 0F;
		state.hideItem = false;

		if (!(core.clientEffects() instanceof FusionCraftingEffects effects)) {
			// Idle: spin the item at 0.8 degrees per tick.
			long time = core.getLevel() == null ? 0L : core.getLevel().getGameTime();
			// Taking game time modulo 3600 keeps the float small; 3600 ticks at 0.8 degrees is
			// 2880 degrees, exactly eight turns, so the wrap causes no visible jump.
			state.spin = (time % 3600L + partialTicks) * 0.8F;
			state.sparks = new float[0];
			return;
		}

		// While crafting, the spin is interpolated between the previous and current effect values
		// and reduced modulo 360.
		state.spin = (float) (Mth.lerp(partialTicks, effects.prevItemSpin, effects.itemSpin) % 360D);
		Vec3 origin = new Vec3(pos.getX(), pos.getY(), pos.getZ());
		// Holds a position for every ball, including balls too small to draw, so the ball indices
		// stored in arcs keep matching the order of effects.balls.
		List<Vec3> ballPos = new ArrayList<>(effects.balls.size());
		for (FusionCraftingEffects.Ball ball : effects.balls) {
			Vec3 p = lerp(partialTicks, ball.prevPos, ball.pos).subtract(origin);
			ballPos.add(p);
			float radius = Mth.lerp(partialTicks, ball.prevRadius, ball.radius);
			if (radius <= 0.005F) continue;
			// Each ball's tilt is fixed by its index and falls between 0.15 and 0.55.
			state.balls.add(new Ball(p, radius, Mth.lerp(partialTicks, ball.prevSpin, ball.spin), 0.35F + 0.2F * Mth.sin(ball.index * 1.7F), effects.tint, Mth.lerp(partialTicks, ball.prevDark, ball.dark), Mth.lerp(partialTicks, ball.prevRed, ball.red), Mth.lerp(partialTicks, ball.prevAlpha, ball.alpha)));
		}
		for (FusionCraftingEffects.Arc arc : effects.arcs) {
			// A negative index means a fixed world endpoint; an index past the end of the ball
			// list yields null, and the arc is dropped.
			Vec3 from = arc.fromBall >= 0 ? (arc.fromBall < ballPos.size() ? ballPos.get(arc.fromBall) : null) : arc.from.subtract(origin);
			Vec3 to = arc.toBall >= 0 ? (arc.toBall < ballPos.size() ? ballPos.get(arc.toBall) : null) : arc.to.subtract(origin);
			if (from == null || to == null) continue;
			// Alpha fades linearly from 1 at birth to 0.4 at the end of life; halfway through, 1
			// minus 0.5 times 0.6 gives 0.7.
			state.arcs.add(new Arc(from, to, arc.seed, arc.width, arc.jag, 1F - (float) arc.age / arc.life * 0.6F));
		}

		float collapse = Mth.lerp(partialTicks, effects.prevCollapse, effects.collapse);
		state.burstSeed = effects.burstSeed;
		state.burstSpin = state.spin * 0.02F;
		// The aftermath burst takes precedence over the collapse state.
		if (effects.aftermath >= 0) {
			float t = Math.min(1F, (effects.aftermath + partialTicks) / FusionCraftingEffects.AFTERMATH_TICKS);
			// The radius grows from 0.5 to 1.1 with an ease-out, while alpha and flash fall as (1
			// - t) squared; at t = 0.5, for example, the radius is 0.95 and the alpha 0.25.
			state.burstRadius = 0.5F + 0.6F * (1F - (1F - t) * (1F - t));
			state.burstAlpha = (1F - t) * (1F - t);
			state.flash = (1F - t) * (1F - t);
			// The item stays hidden during the first part of the burst.
			state.hideItem = t < 0.3F;
		} else if (collapse > 0F) {
			// During collapse the burst grows from 0.15 to 0.5, reaches full alpha at one third of
			// the collapse, and hides the item once collapse passes one half.
			state.burstRadius = 0.15F + 0.35F * (float) FusionCraftingEffects.ease(collapse);
			state.burstAlpha = Math.min(1F, collapse * 3F);
			state.glow = collapse;
			state.hideItem = collapse > 0.5F;
		}
		state.sparks = effects.sparks.extract(pos, partialTicks);
	}

	private static Vec3 lerp(float alpha, Vec3 from, Vec3 to) {
		return new Vec3(Mth.lerp(alpha, from.x, to.x), Mth.lerp(alpha, from.y, to.y), Mth.lerp(alpha, from.z, to.z));
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!state.item.isEmpty() && !state.hideItem) {
			pose.pushPose();
			pose.translate(0.5, 0.5, 0.5);
			pose.scale(0.5F, 0.5F, 0.5F);
			pose.mulPose(Axis.YN.rotationDegrees(state.spin));
			state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
			pose.popPose();
		}

		// Balls and the burst share the crystal render type, so they are submitted in one batch.
		if (!state.balls.isEmpty() || state.burstAlpha > 0F) {
			collector.submitCustomGeometry(pose, FusionShaders.CRYSTAL_TYPE, (pd, vc) -> {
				for (Ball ball : state.balls) {
					FusionCrystals.ball(vc, pd, ball.pos(), ball.radius(), ball.spin(), ball.tilt(), state.eye, ball.tint(), ball.dark(), ball.red(), ball.alpha());
				}
				if (state.burstAlpha > 0F) {
					FusionCrystals.burst(vc, pd, CENTRE, state.burstRadius, state.burstSpin, state.eye, state.burstSeed, state.burstAlpha);
				}
			});
		}
		if (!state.arcs.isEmpty()) {
			collector.submitCustomGeometry(pose, FusionShaders.ARC_TYPE, (pd, vc) -> {
				for (Arc arc : state.arcs) {
					FusionCrystals.arc(vc, pd, arc.from(), arc.to(), state.eye, arc.seed(), arc.width(), arc.jag(), arc.alpha(), FusionCraftingEffects.ARC_GLOW);
				}
			});
		}
		// Flares are drawn only when ShaderSettings reports shaders in use, and only when there is
		// a ball, glow or flash to draw.
		if (ShaderSettings.useShaders() && (!state.balls.isEmpty() || state.glow > 0F || state.flash > 0F)) {
			collector.submitCustomGeometry(pose, FusionShaders.FLARE_TYPE, (pd, vc) -> {
				for (Ball ball : state.balls) {
					// Soft glow around each orb.
					float dissolve = 0.45F * ball.alpha() * (1F - ball.dark());
					if (dissolve > 0.01F) {
						// The glow size scales with the ball's radius; a radius of 0.36 gives a
						// size of 1.15.
						FusionShaders.orbGlow(vc, pd, ball.pos(), camera.orientation, ball.radius() * 1.15F / 0.36F, ball.tint(), state.time, dissolve, ball.spin());
					}
				}
				if (state.glow > 0F) {
					// Core glow while the energy collapses inward.
					FusionShaders.billboard(vc, pd, CENTRE, camera.orientation, 0.5F + 0.5F * state.glow, 0x9A0E14, state.time, 0.8F * state.glow, 0F);
				}
				if (state.flash > 0F) {
					// The completion flash has a fixed size of 1.4 and fades with the burst's (1 -
					// t) squared factor.
					FusionShaders.billboard(vc, pd, CENTRE, camera.orientation, 1.4F, 0x3CCBFF, state.time, 1.3F * state.flash, state.flash);
				}
			});
		}
		DEEffects.submitSparks(pose, collector, camera, state.sparks);
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// The effects reach well beyond the block, so the renderer stays active when the block
		// itself is off screen.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 128;
	}

	public AABB getRenderBoundingBox(BlockEntity blockEntity) {
		// A one-block box grown by REACH on every side, making it 35 blocks across.
		return new AABB(blockEntity.getBlockPos()).inflate(REACH);
	}
}

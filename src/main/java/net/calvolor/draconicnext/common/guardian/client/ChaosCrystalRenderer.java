package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalBlockEntity;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalRise;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

import org.joml.Vector3f;

/**
 * The spinning Chaos Crystal model for a {@link ChaosCrystalBlockEntity}.
 *
 * <p>The crystal spins constantly and speeds up and pulses while a nearby {@link DraconicGuardian} is
 * in its death beam. During the devourer transform it rises, leans, shivers, cracks into drifting
 * chunks under a few additive glow hulls, and finally fades out. While it is undefeated and untouched
 * by the transform it projects a beacon-style beam.
 */
public final class ChaosCrystalRenderer implements BlockEntityRenderer<ChaosCrystalBlockEntity, ChaosCrystalRenderer.State> {
  /** The crystal's texture. */
  private static final Identifier TEXTURE = DraconicNext.id("textures/models/chaos_crystal.png");

  /** The crystal model. */
  private static final Identifier MODEL = DraconicNext.id("models/obj/chaos_crystal.obj");

  /** Vanilla's beacon beam texture, used for the light column. */
  private static final Identifier BEAM = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

  /** A flat white texture for the additive glow hulls. */
  private static final Identifier WHITE = DraconicNext.id("textures/models/white.png");

  /** The opaque pass for the crystal body. */
  private static final RenderType CRYSTAL = RenderTypes.entityCutout(TEXTURE);

  /** The translucent beacon column shown while the crystal is intact. */
  private static final RenderType BEAM_TYPE = DERenderTypes.translucentBeam(BEAM);

  /** The size the crystal is drawn at. */
  private static final float CRYSTAL_SCALE = 1.5f;

  /** The resting spin, in radians per tick. */
  private static final double IDLE_SPIN = 0.02;

  /** The fastest spin, in radians per tick. */
  private static final double MAX_SPIN = 1.1;

  /** How many lesser shards drift outward while the crystal breaks apart. */
  private static final int CHUNKS = 7;

  /** The crystal model's quads, loaded through the shared {@link ObjModels} loader. */
  private final List<ObjModel.Quad> model;

  /** Per crystal (by seed): the last elapsed time seen and the extra spin built up by the death reaction. */
  private final Map<Long, double[]> reactionSpin = new HashMap<>();

  /**
   * Loads the crystal quads once per renderer; every crystal drawn by it shares the same list.
   */
  public ChaosCrystalRenderer(BlockEntityRendererProvider.Context context) {
    this.model = ObjModels.load(MODEL).quads();
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(ChaosCrystalBlockEntity blockEntity, State state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
    // The base state is filled first; the fields below are this renderer's own.
    BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);

    state.elapsed = GuardianClient.clientTicks() + partialTick;
    state.defeated = blockEntity.isDefeated();
    // The guardian search runs on every extraction, so the reaction follows the guardian frame by
    // frame.
    state.deathReaction = deathReaction(blockEntity.getLevel(), Vec3.atCenterOf(blockEntity.getBlockPos()));
    state.transform = blockEntity.devourerTransform(partialTick);
    // The packed block position seeds the shiver and break-up and keys the accumulated spin in
    // reactionSpin.
    state.seed = blockEntity.getBlockPos().asLong();
  }

  /**
   * The 0..1 death-reaction level for the crystal at {@code centre}: the progress of the first guardian
   * within 256 blocks whose death ticks fall in the death beam, or zero if there is none.
   */
  private static float deathReaction(Level level, Vec3 centre) {
    // With no level there is no guardian to react to.
    if (level == null) return 0f;
    // A point box inflated by 256 is a 512-block cube centred on the crystal; the first guardian
    // in list order that is in its death beam wins.
    for (DraconicGuardian guardian : level.getEntitiesOfClass(DraconicGuardian.class, new AABB(centre, centre).inflate(256))) {
      // The reaction only follows the death beam, from tick 80 to tick 160 of the death.
      int death = guardian.getDeathTicks();
      if (GuardianTimeline.deathBeamAt(death)) return GuardianTimeline.progress(death, GuardianTimeline.SPIRAL_END, GuardianTimeline.SUSPENSION_END);
    }

    return 0f;
  }

  @Override
  public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    float transform = state.transform;
    // At or past the cutoff nothing is drawn, beam included; the fade below has already reached
    // zero there.
    if (transform >= ChaosCrystalRise.RENDER_CUTOFF) return;

    double elapsed = state.elapsed;
    float reaction = state.deathReaction;
    // The transform progress in ticks, over a 240-tick transform.
    double transformTicks = transform * GuardianTimeline.DEVOURER_TRANSFORM_DURATION;
    float ascent = ChaosCrystalRise.ascentAt(transform);
    float strain = Math.max(ChaosCrystalRise.strainAt(transform), reaction);
    float crack = ChaosCrystalRise.crackAt(transform);
    double rise = ChaosCrystalRise.riseAt(transform);
    // The death reaction quickens the spin; the transform then winds it up further the longer it runs.
    double[] reactionPhase = reactionSpin.computeIfAbsent(state.seed, k -> new double[] {elapsed, 0});
    // Spin is accumulated rather than derived from the current reaction, so a changing reaction
    // changes speed without the angle jumping. At reaction 0.5 over 2 ticks this adds 0.08
    // radians.
    reactionPhase[1] += reaction * (elapsed - reactionPhase[0]) * 0.08;
    reactionPhase[0] = elapsed;
    double spin = elapsed * IDLE_SPIN + reactionPhase[1];
    if (transform > 0f) {
      // A quadratic wind-up: 100 transform ticks add 22.5 radians, 240 ticks add 129.6.
      spin += 0.0022500000000000003 * transformTicks * transformTicks;
    }

    // The ascent tips the crystal over about a slowly turning axis so it isn't a single flat spin.
    double lean = ascent * 0.60;
    // The lean axis turns 0.12 radians per transform tick.
    double precession = transformTicks * 0.12;
    // (sin, 0, cos) is always a horizontal unit vector, so the lean never gains a vertical
    // component.
    Vector3f leanAxis = new Vector3f((float) Math.sin(precession), 0f, (float) Math.cos(precession));

    // While it is strained it shivers with building intensity.
    double jx = 0;
    double jy = 0;
    double jz = 0;
    if (strain > 0f) {
      // The seed changes every half tick, so the shiver jumps twice per tick and stays steady
      // within a half tick.
      Random shiver = new Random(state.seed ^ (long) (elapsed * 2) * -7046029254386353131L);
      // Each axis offset stays within plus or minus 0.07 times the strain.
      double magnitude = 0.14 * strain;
      jx = (shiver.nextDouble() - 0.5) * magnitude;
      jy = (shiver.nextDouble() - 0.5) * magnitude;
      jz = (shiver.nextDouble() - 0.5) * magnitude;
    }

    // Fades out over the last stretch of the transform.
    float fade = transform <= 0f ? 1f : Mth.clamp((ChaosCrystalRise.RENDER_CUTOFF - transform) / ChaosCrystalRise.FADE_OUT, 0f, 1f);

    // Centred in the block, raised by the rise and offset by the shiver.
    Vec3 centre = new Vec3(0.5 + jx, 0.5 + rise + jy, 0.5 + jz);

    // The beam shows only while the crystal is undefeated and the transform has not started.
    boolean lives = !state.defeated && transform <= 0f;

    // A cutout pass does not blend, so a fading crystal switches to the translucent type.
    RenderType layer = fade < 1f ? RenderTypes.entityTranslucent(TEXTURE) : CRYSTAL;
    int base = fade < 1f ? GuardianRenderTypes.argb(1f, 1f, 1f, fade) : 0xFFFFFFFF;
    // At full reaction the size pulses by 12% either way, with a period of about 9.7 ticks.
    float growth = (float) (1.0 + Math.sin(elapsed * 0.65) * reaction * 0.12);
    float size = CRYSTAL_SCALE * growth;
    submitCrystal(pose, collector, layer, base, centre, lean, leanAxis, spin, size);

    if (crack > 0f) {
      // Lesser shards drift free one after another, fading with the rest of the crystal.
      Random shards = new Random(state.seed ^ 0x5deece66dL);

      for (int i = 0; i < CHUNKS; i++) {
        // Chunks appear at crack levels of 1/8, 2/8 up to 7/8.
        float appear = (i + 1) / (float) (CHUNKS + 1);
        double ox = shards.nextGaussian();
        double oy = shards.nextGaussian();
        double oz = shards.nextGaussian();
        float chunkSize = CRYSTAL_SCALE * (float) (0.10 + shards.nextDouble() * 0.16);

        // The randoms are drawn before this skip, so later chunks keep their values whatever the
        // crack level.
        if (crack < appear) continue;

        // drift runs from 0 when the chunk appears to 1 at full crack. With appear 0.5 and crack
        // 0.75, drift is 0.5 and reach 3.35.
        double drift = (crack - appear) / Math.max(1f - appear, 0.01f);
        double reach = 0.6 + drift * 5.5;

        // Scatter outward, flattened vertically, tumbling faster than the core.
        Vec3 origin = centre.add(ox * reach, oy * reach * 0.6, oz * reach);
        submitCrystal(pose, collector, layer, base, origin, lean + drift * 2.5, leanAxis, spin * 2.5, chunkSize);
      }
    }

    if (crack > 0.02f) {
      // A few expanding additive hulls that brighten as the crack grows.
      for (int i = 0; i < 3; i++) {
        // Hull alpha weights are 0.30, 0.22 and 0.14, scaled by crack and fade.
        float flash = crack * fade * (0.30f - i * 0.08f);
        float tint = 0.72f + i * 0.09f;
        // Premultiplied because the hulls draw additively.
        int shell = GuardianRenderTypes.premultiplied(tint, 0.14f + i * 0.28f, 1f, flash);
        // Hulls sit at 1.02, 1.08 and 1.14 times the crystal scale, growing by up to 0.12 more
        // with the crack, so they enclose the core.
        submitCrystal(pose, collector, GuardianRenderTypes.additive(WHITE), shell, centre, lean, leanAxis, spin, CRYSTAL_SCALE * (1.02f + i * 0.06f + crack * 0.12f));
      }
    }

    // The column spans -0.1 to 1.1 on x and z, around the block centre at 0.5, and runs from 3
    // below the block origin to 8 above it.
    if (lives) {
      float bottom = -3f;
      float coreRadius = -0.1f;
      float outerRadius = 1.1f;
      float height = 11f;

      // Scroll the beam texture so the energy appears to slide along the column.
      float uTime = (float) elapsed;
      float v0 = -1f + (-uTime * 0.2f - Mth.floor(-uTime * 0.1f));
      // V covers ten texture lengths over the 11-block column.
      float v1 = v0 + 10f;

      // Packed ARGB; the 0x46 top byte keeps the column mostly transparent.
      int argb = 0x46DC0028;

      // Pushed so the downward offset stays out of the caller's pose.
      pose.pushPose();
      pose.translate(0, bottom, 0);

      collector.submitCustomGeometry(pose, BEAM_TYPE, (c, buf) -> {
        // The four sides of the square, in turn; each side is emitted in both windings by
        // beamFace.
        beamFace(buf, c, coreRadius, coreRadius, outerRadius, coreRadius, height, v0, v1, argb);
        beamFace(buf, c, outerRadius, outerRadius, coreRadius, outerRadius, height, v0, v1, argb);
        beamFace(buf, c, outerRadius, coreRadius, outerRadius, outerRadius, height, v0, v1, argb);
        beamFace(buf, c, coreRadius, outerRadius, coreRadius, coreRadius, height, v0, v1, argb);
      });

      pose.popPose();
    }
  }

  /**
   * Draws one copy of the crystal model at origin, leaned, spun and sized; used for the core, the
   * chunks and the glow hulls.
   */
  private void submitCrystal(PoseStack pose, SubmitNodeCollector collector, RenderType layer, int color, Vec3 origin, double lean, Vector3f leanAxis, double spin, float size) {
    pose.pushPose();
    pose.translate(origin.x, origin.y, origin.z);
    // Tip over the lean axis first, then spin about Y.
    if (lean != 0) pose.mulPose(Axis.of(leanAxis).rotation((float) lean));
    pose.mulPose(Axis.YP.rotation((float) spin));
    // The negative scale turns the model over through its origin while sizing it.
    pose.scale(-size, -size, -size);

    ObjModels.submit(pose, collector, model, layer, DEEffects.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    pose.popPose();
  }

  /**
   * One vertical side from (x0, z0) to (x1, z1), from y 0 up to y0, written twice in opposite
   * vertex order so it shows from both sides.
   */
  private static void beamFace(VertexConsumer vc, PoseStack.Pose entry, float x0, float z0, float x1, float z1, float y0, float v0, float v1, int color) {
    float u0 = 0f;
    float u1 = 1f;

    beamVertex(vc, entry, x0, y0, z0, u1, v1, color);
    beamVertex(vc, entry, x0, 0, z0, u1, v0, color);
    beamVertex(vc, entry, x1, 0, z1, u0, v0, color);
    beamVertex(vc, entry, x1, y0, z1, u0, v1, color);
    beamVertex(vc, entry, x1, y0, z1, u0, v1, color);
    beamVertex(vc, entry, x1, 0, z1, u0, v0, color);
    beamVertex(vc, entry, x0, 0, z0, u1, v0, color);
    beamVertex(vc, entry, x0, y0, z0, u1, v1, color);
  }

  private static void beamVertex(VertexConsumer vc, PoseStack.Pose entry, float x, float y, float z, float u, float v, int color) {
    vc.addVertex(entry, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(DEEffects.FULL_BRIGHT).setNormal(entry, 0f, 1f, 0f);
  }

  @Override
  public boolean shouldRenderOffScreen() {
    // The column and the drifting chunks reach well outside the block, so they still draw when the
    // block itself is off screen.
    return true;
  }

  /** Visible from 256 blocks away. */
  @Override
  public int getViewDistance() {
    // Matches the 256-block guardian search in deathReaction.
    return 256;
  }

  /** Everything the crystal needs, copied out of the block entity at extraction time. */
  public static final class State extends BlockEntityRenderState {
    /** The client tick plus partial tick: drives the spin and the shiver. */
    public double elapsed;
    /** Whether the crystal is defeated; hides the beam. */
    public boolean defeated;
    /** The 0..1 death-reaction level: quickens the spin and pulses the size. */
    public float deathReaction;
    /** The 0..1 transform progress: drives the rise, lean, shiver, break and fade. */
    public float transform;
    /** A per-crystal value (its position) so the break-up is stable and differs between crystals. */
    public long seed;
  }
}

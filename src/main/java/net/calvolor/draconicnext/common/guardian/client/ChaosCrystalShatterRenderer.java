package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalShatter;

/**
 * The burst left where a chaos crystal shatters.
 *
 * <p>A {@link ChaosCrystalShatter} anchors the effect; this renderer draws a short white-violet flash,
 * a storm of purple shards flung outward and tumbling, and an expanding shockwave of additive spheres.
 * The shard pattern uses a fixed seed so every shard follows the same path frame after frame.
 */
public final class ChaosCrystalShatterRenderer extends EntityRenderer<ChaosCrystalShatter, ChaosCrystalShatterRenderer.State> {
  /** The sphere the flash and shockwave are built from. */
  private static final Identifier SPHERE = DraconicNext.id("models/obj/uvsphere.obj");

  /** How many shards the burst flings outward. */
  private static final int SHARD_COUNT = 220;

  /** The fixed seed for the burst pattern, so each shard keeps its path tick to tick. */
  private static final long SHARD_SEED = 805381L;

  /** Ticks the shards are drawn for. */
  private static final float SHARD_LIFE = 90f;

  /**
   * The sphere quads, loaded once and shared by the flash and shockwave.
   */
  private final List<ObjModel.Quad> sphere;

  public ChaosCrystalShatterRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.sphere = ObjModels.load(SPHERE).quads();
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(ChaosCrystalShatter entity, State state, float partialTick) {
    super.extractRenderState(entity, state, partialTick);

    state.age = entity.tickCount + partialTick;
    // The shockwave radius is taken from the entity, so the drawn front matches its value.
    state.radius = entity.shockwaveRadius(partialTick);
  }

  @Override
  public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    // The burst starts at the entity's first tick and is drawn around its position.
    float t = state.age - 0f;
    if (t >= 0f) {
      submitFlash(t, pose, collector);
      submitShards(t, pose, collector);
      submitShockwave(state.radius, t, pose, collector);
    }

    super.submit(state, pose, collector, camera);
  }

  /** The instant white-violet bloom at the centre before the shards fly. */
  private void submitFlash(float t, PoseStack pose, SubmitNodeCollector collector) {
    // The flash lasts 8 ticks, growing from radius 4 to 24 as its alpha falls linearly to zero.
    if (t > 8f) return;

    float fade = 1f - t / 8f;
    float radius = 4f + t * 2.5f;

    submitSphere(pose, collector, radius, 1f, 0f, GuardianRenderTypes.argb(1f, 0.9f, 1f, fade));
  }

  /**
   * The burst of <em>purple shards</em> flung out from the centre.
   *
   * <p>Each shard is an elongated, faceted pyramid tumbling on all three axes as it flies. They launch
   * with a strong outward speed that air drag bleeds off, so the burst blooms wide and then settles,
   * while gravity drops them afterwards. They dim and vanish together.
   */
  private static void submitShards(float t, PoseStack pose, SubmitNodeCollector collector) {
    if (t > SHARD_LIFE) return;

    // Full strength until tick 65, then linear to zero at tick 90; at tick 77.5 it is half.
    float fade = Mth.clamp((SHARD_LIFE - t) / 25f, 0f, 1f);
    int a = (int) (255f * fade);
    // At exactly tick 90 the alpha is zero and nothing is submitted.
    if (a <= 0) return;

    // Reseeded every frame with one fixed seed, so every burst shares one pattern. Shard i depends
    // on the order of every random call before it, so adding or reordering a call reshuffles all
    // later shards.
    Random random = new Random(SHARD_SEED);
    double drag = 0.06; // exp constant: higher bleeds the outward speed off faster.

    for (int i = 0; i < SHARD_COUNT; i++) {
      // A uniform launch direction on the sphere.
      double theta = random.nextDouble() * Math.PI * 2;
      // acos of a uniform value in -1..1 keeps the latitude from bunching at the poles.
      double phi = Math.acos(1 - 2 * random.nextDouble());

      // Launch speed ranges from 0.35 to 1.5 blocks per tick.
      double launch = 0.35 + random.nextDouble() * 1.15;
      double lx = Math.sin(phi) * Math.cos(theta) * launch;
      double ly = Math.cos(phi) * launch;
      double lz = Math.sin(phi) * Math.sin(theta) * launch;

      // Air drag: the displacement carries a (1 - e^-cT) damping (bounded to lx/c), so the burst blooms
      // and then settles. Gravity keeps its t^2 fall.
      double k = 1.0 - Math.exp(-drag * t);
      // The outward travel tends to launch / 0.06, at most 25 blocks. By tick 90, k is about
      // 0.995, while gravity has pulled the shard down about 65 blocks.
      double dx = lx * k / drag;
      double dy = ly * k / drag - 0.008 * t * t;
      double dz = lz * k / drag;

      float scale = 0.20f + random.nextFloat() * 0.85f;

      // Each shard picks its own tumble rates on all three axes, so it wheels end over end.
      float rx = (random.nextFloat() - 0.5f) * 34f;
      float ry = (random.nextFloat() - 0.5f) * 42f;
      float rz = (random.nextFloat() - 0.5f) * 34f;

      // A per-shard colour: mostly the vivid purple, one in three a lighter violet.
      boolean light = random.nextInt(3) == 0;
      // Per-shard elongation along the long axis.
      float stretch = 1.30f + random.nextFloat() * 1.0f;

      pose.pushPose();
      pose.translate(dx, dy, dz);
      // Tumble rates reach 17, 21 and 17 degrees per tick on X, Y and Z, applied in that order.
      pose.mulPose(Axis.XP.rotationDegrees(t * rx));
      pose.mulPose(Axis.YP.rotationDegrees(t * ry));
      pose.mulPose(Axis.ZP.rotationDegrees(t * rz));
      // The stretch lies along Y, the axis through the bright tip at y 0.9.
      pose.scale(scale, scale * stretch, scale);

      int r = light ? 235 : 125;
      int g = light ? 210 : 20;
      int b = 255;
      int side = (a << 24) | (r << 16) | (g << 8) | b;
      // The base colour halves each channel and keeps the alpha.
      int dark = (a << 24) | ((r / 2) << 16) | ((g / 2) << 8) | (b / 2);
      int tip = (a << 24) | 0x00FF0000 | 0x0000D200 | 0x000000FF; // a near-white point at one tip
      // One submit per shard, because each shard carries its own pose.
      collector.submitCustomGeometry(pose, GuardianRenderTypes.additiveColor(), (entry, vc) -> {
        // Three side faces meeting at the bright tip, plus a darker base.
        triangle(vc, entry, 0f, 0.9f, 0f, tip, -0.42f, -0.4f, -0.3f, side, 0.42f, -0.4f, -0.3f, side);
        triangle(vc, entry, 0f, 0.9f, 0f, tip, 0.42f, -0.4f, -0.3f, side, 0f, -0.4f, 0.52f, side);
        triangle(vc, entry, 0f, 0.9f, 0f, tip, 0f, -0.4f, 0.52f, side, -0.42f, -0.4f, -0.3f, side);
        triangle(vc, entry, -0.42f, -0.4f, -0.3f, tip, 0f, -0.4f, 0.52f, dark, 0.42f, -0.4f, -0.3f, dark);
      });
      pose.popPose();
    }
  }

  private static void triangle(VertexConsumer vc, PoseStack.Pose entry,
      float ax, float ay, float az, int ca, float bx, float by, float bz, int cb, float cx, float cy, float cz, int cc) {
    // A degenerate quad (the d vertex repeats c) for a double-sided solid triangle.
    GuardianRenderTypes.quad2(vc, entry, ax, ay, az, ca, bx, by, bz, cb, cx, cy, cz, cc, cx, cy, cz, cc);
  }

  /** The violet expanding shock shells and flat rings, fading as they reach 110 blocks. */
  private void submitShockwave(double radius, float t, PoseStack pose, SubmitNodeCollector collector) {
    // Nothing draws before the wave starts or once it reaches the maximum radius.
    if (radius <= 0 || radius >= ChaosCrystalShatter.SHOCKWAVE_MAX_RADIUS) return;

    float range = (float) (radius / ChaosCrystalShatter.SHOCKWAVE_MAX_RADIUS);
    // A quadratic fade: at half the maximum radius the alpha is scaled by 0.25.
    float fade = (1f - range) * (1f - range);

    // A few nested shells trailing behind the front, each a little fainter.
    for (int i = 0; i < 4; i++) {
      double r = radius - i * 1.6;
      // Shells trail the front by 1.6 blocks each; once one would be at zero or less, the smaller
      // ones after it would be too.
      if (r <= 0) break;

      // Shell alpha weights run 0.28, 0.23, 0.18 and 0.13, turning t / 30 radians.
      submitSphere(pose, collector, (float) r, 1f, t / 30f, GuardianRenderTypes.argb(0.55f + i * 0.12f, 0.15f + i * 0.2f, 1f, fade * (0.28f - i * 0.05f)));
    }

    // Flattened rings around the front, turning the other way.
    for (int i = 0; i < 3; i++) {
      // Rings sit 1.5 ahead of the front, 0.3 ahead and 0.9 behind; the 0.06 squash flattens them
      // into discs.
      double r = radius + 1.5 - i * 1.2;
      if (r <= 0) break;

      submitSphere(pose, collector, (float) r, 0.06f, -t / 25f, GuardianRenderTypes.argb(0.9f, 0.55f + i * 0.15f, 1f, fade * (0.7f - i * 0.18f)));
    }
  }

  /** One additive sphere submit; skipped when fully transparent. */
  private void submitSphere(PoseStack pose, SubmitNodeCollector collector, float radius, float squash, float spin, int color) {
    // The unsigned shift reads the alpha byte without sign extension.
    if (color >>> 24 == 0) return;

    pose.pushPose();
    // The spin is applied before the scale, so the squash stays along world Y.
    pose.mulPose(Axis.YP.rotation(spin));
    pose.scale(radius, radius * squash, radius);

    collector.submitCustomGeometry(pose, GuardianRenderTypes.additiveColor(), (entry, vc) -> {
      for (ObjModel.Quad quad : sphere) {
        ObjModel.Vertex a = quad.a();
        ObjModel.Vertex b = quad.b();
        ObjModel.Vertex c = quad.c();
        ObjModel.Vertex d = quad.d();
        GuardianRenderTypes.quad2(vc, entry, a.x(), a.y(), a.z(), color, b.x(), b.y(), b.z(), color, c.x(), c.y(), c.z(), color, d.x(), d.y(), d.z(), color);
      }
    });
    pose.popPose();
  }

  /** The burst is never culled. */
  @Override
  protected boolean affectedByCulling(ChaosCrystalShatter entity) {
    // The shockwave spreads far beyond the entity's own bounds, so bounds culling would cut it
    // off.
    return false;
  }

  /** What the effect needs, copied out of the entity at extraction time. */
  public static final class State extends EntityRenderState {
    /** The tick plus partial tick: times the flash, the shards and the shockwave spin. */
    public float age;

    /** How far the shockwave has travelled. */
    public double radius;
  }
}

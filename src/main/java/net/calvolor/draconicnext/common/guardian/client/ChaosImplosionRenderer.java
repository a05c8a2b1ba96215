/*
 * Draws a chaos implosion entity as additive translucent sphere shells whose size and alpha follow
 * the entity's age. extractRenderState copies the age in ticks, with the partial tick, and a spin
 * angle from the client clock into State. submit turns the whole pose by that angle once, then
 * draws expanding wave bursts, contracting wave bursts and the final flash. Each of these goes
 * through shell, which scales one copy of a single loaded OBJ sphere mesh. A static helper spawns
 * Tracer particles that fly in a straight line to the vortex's position.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.guardian.ChaosImplosionEffect;

/// Renders the chaos implosion as expanding and contracting sphere shells, and spawns its tracer
/// particles.
public final class ChaosImplosionRenderer
        extends EntityRenderer<ChaosImplosionEffect, ChaosImplosionRenderer.State> {

    private static final Identifier SPHERE = DraconicNext.id("models/obj/reactor_core_model.obj");

    /// Ticks each wave lives, and how much its scale changes per tick.
    private static final int WAVE_LIFE = 50;
    /**
     * An expanding wave grows by 8 per tick of age, so it reaches a scale of 50 × 8 = 400 when its
     * life ends.
     */
    private static final float WAVE_GROWTH = 8.0f;
    /// Ticks between bursts and between the waves of one burst, and how many waves a burst has.
    private static final int WAVE_SPACING = 5;
    /**
     * A burst starting at tick b gives four waves that start at b+5, b+10, b+15 and b+20.
     */
    private static final int WAVES_PER_BURST = 4;

    /// The final flash: number of nested shells and their peak alpha.
    private static final int BOOM_SHELLS = 40;
    private static final float BOOM_ALPHA = 0.4f;

    /// The flash starts fading this many ticks after it begins and is gone by the second value.
    private static final float BOOM_FADE_FROM = 500.0f;
    /**
     * The alpha is 0.4 up to tick 500 and then falls linearly. At tick 650, (800 − 650) / 300 =
     * 0.5, so the alpha is 0.2. It reaches 0 at tick 800.
     */
    private static final float BOOM_GONE = 800.0f;

    /**
     * Vertical factor used in shell, so each shell is an ellipsoid half as tall as it is wide.
     */
    private static final float SQUASH = 0.5f;

    /**
     * Loaded once when the renderer is built and shared by every shell it draws.
     */
    private final List<ObjModel.Quad> sphere = ObjModels.load(SPHERE).quads();

    /// Render state: the effect's age and the angle the whole mesh slowly turns by.
    public static final class State extends EntityRenderState {

        public float time;
        public float spin;
    }

    public ChaosImplosionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ChaosImplosionEffect entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The partial tick keeps the scale and alpha smooth between game ticks.
        state.time = entity.tickCount + partialTicks;
        // The spin uses the client tick counter, not the entity's age, and turns one radian every
        // 40 ticks.
        state.spin = (GuardianClient.clientTicks() + partialTicks) / 40.0f;
    }

    @Override
    public boolean shouldRender(
            ChaosImplosionEffect entity, Frustum frustum, double x, double y, double z) {
        return true; // the mesh grows past the entity's collision box
    }

    @Override
    public void submit(
            State state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera) {
        float time = state.time;

        pose.pushPose();
        // One rotation applies to every shell. It is popped before super.submit, so the base
        // renderer gets the pose without the rotation.
        pose.mulPose(Axis.YP.rotation(state.spin));

        // Expanding waves first, then contracting ones.
        bursts(pose, collector, time, 0, ChaosImplosionEffect.EXPAND_UNTIL, false);
        bursts(pose, collector, time, ChaosImplosionEffect.CONTRACT_FROM, ChaosImplosionEffect.CONTRACT_UNTIL, true);

        // The final flash: a stack of shells that fades out.
        float boom = time - ChaosImplosionEffect.BOOM_TICK;
        if (boom >= 0 && boom <= ChaosImplosionEffect.BOOM_LIFE) {
            float alpha = BOOM_ALPHA * Mth.clamp((BOOM_GONE - boom) / (BOOM_GONE - BOOM_FADE_FROM), 0.0f, 1.0f);
            if (alpha > 0) {
                for (int i = BOOM_SHELLS; i > 0; i--) {
                    // Shell i gets a scale of boom × 4 / i, so the 40 shells nest inside one
                    // another. At boom = 100 the outermost is 400 and the innermost is 10. They
                    // all share one alpha and add up towards the centre.
                    shell(pose, collector, boom / i * 4.0f, alpha);
                }
            }
        }

        pose.popPose();
        super.submit(state, pose, collector, camera);
    }

    private void bursts(
            PoseStack pose,
            SubmitNodeCollector collector,
            float time,
            int from,
            int until,
            boolean contract) {
        // Bursts start every 5 ticks from from up to, but not including, until. For example, 0 to
        // 20 gives bursts at 0, 5, 10 and 15. Waves of neighbouring bursts can share a start tick,
        // and those shells are drawn more than once.
        for (int burst = from; burst < until; burst += WAVE_SPACING) {
            for (int k = 1; k <= WAVES_PER_BURST; k++) {
                float age = time - burst - k * WAVE_SPACING;
                // Waves that have not started yet or are past their life are skipped.
                if (age < 0 || age > WAVE_LIFE) continue;
                float life = age / WAVE_LIFE;
                // Expanding waves fade from 0.5 to 0 as they grow from 0 to 400. Contracting waves
                // shrink from 400 to 0 as they brighten from 0 to 0.5. At age 25 both kinds have
                // an alpha of 0.25 and a scale of 200.
                float alpha = contract ? 0.5f * life : 0.5f - 0.5f * life;
                float scale = (contract ? WAVE_LIFE - age : age) * WAVE_GROWTH;
                shell(pose, collector, scale, alpha);
            }
        }
    }

    /// One shell of the sphere, mirrored and squashed vertically.
    private void shell(PoseStack pose, SubmitNodeCollector collector, float scale, float alpha) {
        // This skips shells too small or too faint to show, including a contracting wave at the
        // end of its life.
        if (scale <= 0.01f || alpha <= 0.002f) return;
        int colour = GuardianRenderTypes.argb(1.0f, 1.0f, 1.0f, alpha);

        pose.pushPose();
        // A negative factor on every axis mirrors the mesh through its origin. The y factor is
        // also squashed.
        pose.scale(-scale, -scale * SQUASH, -scale);
        // The callback runs later with its own pose. The colour is captured when the shell is
        // submitted.
        collector.submitCustomGeometry(
                pose,
                GuardianRenderTypes.additiveColor(),
                (spherePose, buffer) -> {
                    for (ObjModel.Quad quad : sphere) {
                        ObjModel.Vertex a = quad.a(), b = quad.b(), c = quad.c(), d = quad.d();
                        GuardianRenderTypes.quad2(
                                buffer,
                                spherePose,
                                a.x(),
                                a.y(),
                                a.z(),
                                colour,
                                b.x(),
                                b.y(),
                                b.z(),
                                colour,
                                c.x(),
                                c.y(),
                                c.z(),
                                colour,
                                d.x(),
                                d.y(),
                                d.z(),
                                colour);
                    }
                });
        pose.popPose();
    }

    /// Spawns ten tracers in a box around the vortex that fly straight into it.
    static void spawnTracers(Entity vortex) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing spawns when no level is loaded.
        if (mc.level == null) return;
        RandomSource random = mc.level.getRandom();
        TextureAtlasSprite sprite = GuardianBeamParticle.sheet();
        Vec3 target = vortex.position();
        for (int i = 0; i < 10; i++) {
            // Start points are spread over a box 36 blocks wide and 16 tall, centred on the
            // vortex.
            double x = target.x + (random.nextDouble() - 0.5d) * 36.0d;
            double y = target.y + (random.nextDouble() - 0.5d) * 16.0d;
            double z = target.z + (random.nextDouble() - 0.5d) * 36.0d;
            // Each tracer moves 0.5 blocks per tick. The farthest corner is about 26.7 blocks
            // away, which takes about 54 ticks, well under the 200-tick lifetime.
            mc.particleEngine.add(new Tracer(mc.level, x, y, z, target, 0.5d, sprite));
        }
    }

    /// A spark that flies straight at its target, ignoring collisions and gravity, and disappears
    /// on arrival or when its lifetime runs out.
    static final class Tracer extends SingleQuadParticle {

        private final Vec3 target;
        private final double speed;

        Tracer(
                ClientLevel level,
                double x,
                double y,
                double z,
                Vec3 target,
                double speed,
                TextureAtlasSprite sprite) {
            super(level, x, y, z, sprite);
            this.target = target;
            this.speed = speed;
            // No collision and no gravity, so tick alone decides the path.
            this.hasPhysics = false;
            this.gravity = 0.0f;
            this.lifetime = 200;
            this.quadSize = 0.1f + this.random.nextFloat() * 0.1f;
        }

        @Override
        public void tick() {
            // The previous position is saved first so the frame can interpolate between ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            Vec3 to = this.target.subtract(this.x, this.y, this.z);
            double dist = to.length();
            // The age is compared before it is incremented. A tracer is also removed once the
            // target is closer than one step, so it never overshoots.
            if (this.age++ > this.lifetime || dist < this.speed) {
                this.remove();
                return;
            }
            // The direction is scaled to unit length times speed, giving a fixed step of 0.5
            // blocks.
            Vec3 motion = to.scale(this.speed / dist);
            this.setPos(this.x + motion.x, this.y + motion.y, this.z + motion.z);
        }

        @Override
        protected Layer getLayer() {
            return GuardianRenderTypes.ADDITIVE_PARTICLES;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            return DEEffects.FULL_BRIGHT;
        }

        @Override
        protected float getU0() {
            return this.sprite.getU0();
        }

        @Override
        protected float getU1() {
            // U1 and V1 cover one eighth of the sprite on each axis, so only the top-left cell of
            // the sheet is drawn.
            return this.sprite.getU0() + (this.sprite.getU1() - this.sprite.getU0()) / 8.0f;
        }

        @Override
        protected float getV0() {
            return this.sprite.getV0();
        }

        @Override
        protected float getV1() {
            return this.sprite.getV0() + (this.sprite.getV1() - this.sprite.getV0()) / 8.0f;
        }
    }
}

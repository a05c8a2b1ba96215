/*
 * Draws the reactor core block entity in two stages. extractRenderState copies the controller
 * snapshot, the animation counters and the camera offset into a reusable State each frame. submit
 * then draws from that State alone. Once the detonation age is non-negative, only the explosion is
 * drawn. Otherwise it draws a beam to each adjacent component, then the slowly rotating core
 * sphere scaled by diameter, then the shield shell when it is animating, and finally two collapse
 * quads when a collapse is under way and shaders are on. Each drawing step chooses between a
 * shader path and a fallback path from ShaderSettings at the time it is called.
 */
package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ReactorCoreRenderer implements BlockEntityRenderer<ReactorCoreBlockEntity, ReactorCoreRenderer.State> {
    /**
     * Packed 0xRRGGBB colours, passed as the rgb argument of the fallback textured beams.
     */
    private static final int FIELD_BEAM = 0x3cc8ff;
    private static final int EXTRACT_BEAM = 0xff8c1e;
    private static final int ENERGY_BEAM = 0xff2a48;

    /**
     * Start radius of each beam at the component end: field beams are widest and energy beams
     * narrowest.
     */
    private static final float FIELD_WIDTH = 0.34F;
    private static final float EXTRACT_WIDTH = 0.24F;
    private static final float ENERGY_WIDTH = 0.12F;
    /**
     * Multiplied by the core radius and divided by the field beam length to give coreFade, which
     * is capped at 0.9; for radius 2 and length 4 that is 2 * 1.1 / 4 = 0.55.
     */
    private static final float FIELD_DISSOLVE = 1.1F;
    /**
     * Each pair holds the fraction of core radius cut from the beam's reach, then the fraction of
     * radius used as its end radius; for radius 2, a field beam ends 1.24 short of reach with
     * radius 1.44.
     */
    private static final float[] FIELD_MOUTH = {0.62F, 0.72F};
    private static final float[] EXTRACT_MOUTH = {0.85F, 0.4F};
    private static final float[] INJECTOR_MOUTH = {0.82F, 0.45F};

    /**
     * Per-frame copy filled by extractRenderState. The beam arrays hold six slots, one per
     * Direction; only the first beamCount entries are valid, and later slots may keep data from
     * earlier frames.
     */
    public static final class State extends BlockEntityRenderState {
        float diameter;
        float heat;
        float unrest;
        float shieldPower;
        float shieldState;
        float extractState;
        float animation;
        float shieldTime;
        float time;
        float power;
        float collapse;
        float collapseTime;
        boolean critical;
        Direction.Axis ringAxis = Direction.Axis.Y;
        /**
         * -1 means no detonation; any value of 0 or more switches submit to the explosion path.
         */
        float detonation = -1.0F;
        /**
         * Camera position relative to the block centre, read by the explosion haze.
         */
        float camX;
        float camY;
        float camZ;
        int radius;
        boolean beams;
        int beamCount;
        final float[][] beamOffsets = new float[6][3];
        final Direction[] beamFacing = new Direction[6];
        final boolean[] beamInjector = new boolean[6];
    }

    /**
     * The core mesh is loaded once per renderer instance, while the blast sphere is built once and
     * shared by every instance.
     */
    private final List<ObjModel.Quad> sphere = ObjModels.load(ReactorRendering.CORE_MESH).quads();
    private static final List<ObjModel.Quad> BLAST_SPHERE = ReactorRendering.uvSphere(128, 48);

    public ReactorCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ReactorCoreBlockEntity core, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay overlay) {
        // Lets the base class fill its own fields before the reactor fields are added.
        BlockEntityRenderer.super.extractRenderState(core, state, partialTick, cameraPos, overlay);
        ReactorState reactor = core.controller().snapshot();
        state.diameter = (float) core.controller().coreDiameter();
        state.heat = ReactorRendering.coreHeat(reactor.temperature());
        // The zero check gives 0 instead of dividing by a zero maximum.
        state.shieldPower = reactor.maxContainment() > 0 ? (float) (reactor.containment() / reactor.maxContainment()) : 0.0F;
        state.shieldState = core.shieldAnimationState;
        state.extractState = core.extractAnimationState;
        // The counters are in ticks, and the animation state acts as the per-tick rate for
        // interpolation; dividing by 20 gives seconds, so a counter of 40 with partialTick 0.5 and
        // rate 1 gives 40.5 / 20 = 2.025.
        state.animation = (core.coreAnimation + partialTick * core.shaderAnimationState) / 20.0F;
        state.shieldTime = (core.shieldAnimation + partialTick * core.shieldAnimationState) / 20.0F;
        state.time = core.clientTicks + partialTick;
        state.critical = reactor.phase() == ReactorPhase.BEYOND_HOPE;
        state.unrest = ReactorRendering.coreUnrest(reactor.stress(), state.critical);
        state.power = ReactorRendering.shellPower(state.shieldPower, state.shieldState, state.critical);
        // The collapse progress then shrinks the diameter through a contraction factor seeded from
        // the block position; every later use of diameter, including the beams and the collapse
        // quads, sees the shrunk value.
        state.collapse = ReactorCollapse.progress(core, partialTick);
        state.diameter *= ReactorCollapse.contraction(state.collapse, state.time, ReactorCollapse.seed(core.getBlockPos()));
        state.ringAxis = core.stabilizerAxis();
        // Seconds wrapped at 1000, so the value stays below 1000 whatever the tick count.
        state.collapseTime = (state.time / 20.0F) % 1000.0F;
        // A negative age means no detonation; otherwise the age is interpolated. The radius is
        // read only in that case and is left at 0 otherwise.
        state.detonation = core.detonationAge() < 0 ? -1.0F : core.detonationAge() + partialTick;
        state.radius = state.detonation >= 0.0F ? core.explosionRadius() : 0;
        state.camX = (float) (cameraPos.x - core.getBlockPos().getX() - 0.5D);
        state.camY = (float) (cameraPos.y - core.getBlockPos().getY() - 0.5D);
        state.camZ = (float) (cameraPos.z - core.getBlockPos().getZ() - 0.5D);
        // beamCount is reset before the early return, so submit sees zero beams whenever beams are
        // off.
        state.beams = reactor.phase() != ReactorPhase.INVALID && core.shieldAnimationState > 0.0F;
        state.beamCount = 0;
        if (!state.beams) {
            return;
        }
        // Direction has six values, which matches the array size, so beamCount can never pass 6;
        // each offset is the component's integer block delta from the core.
        for (Direction direction : Direction.values()) {
            ReactorComponentBlockEntity component = core.componentAt(direction);
            if (component == null) {
                continue;
            }
            int i = state.beamCount++;
            BlockPos offset = component.getBlockPos().subtract(core.getBlockPos());
            state.beamOffsets[i][0] = offset.getX();
            state.beamOffsets[i][1] = offset.getY();
            state.beamOffsets[i][2] = offset.getZ();
            state.beamFacing[i] = component.facing();
            state.beamInjector[i] = component.injector();
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The outer push moves the origin to the block centre; every branch pops it, including the
        // early detonation return.
        pose.pushPose();
        pose.translate(0.5D, 0.5D, 0.5D);
        if (state.detonation >= 0.0F) {
            explosion(state, pose, collector);
            pose.popPose();
            return;
        }
        if (state.beams && state.beamCount > 0) {
            beams(state, pose, collector);
        }
        pose.pushPose();
        // Rotates about Y by time / 300 radians, so one full turn takes about 2π * 300 ≈ 1885
        // ticks.
        pose.mulPose(Axis.YP.rotation(state.time / 300.0F));
        // The shield is drawn inside this same push, so it inherits both the rotation and the
        // diameter scale.
        pose.scale(state.diameter, state.diameter, state.diameter);
        core(pose, collector, sphere, state.animation, state.heat, state.unrest, state.collapse);
        if (state.shieldState > 0.0F) {
            shield(pose, collector, sphere, state.shieldTime, state.power);
        }
        pose.popPose();
        // Drawn after the inner pop, so the quads are neither rotated nor scaled; collapse sizes
        // them from the diameter itself.
        if (state.collapse > 0.0F && ShaderSettings.useShaders()) {
            collapse(state, pose, collector, camera.orientation);
        }
        pose.popPose();
    }

    /**
     * Accretion lies in the plane perpendicular to the stabilizer axis. The corona faces the
     * camera, using the camera orientation's right and up vectors. Each quad's half-size is radius
     * times its extent.
     */
    private static void collapse(State state, PoseStack pose, SubmitNodeCollector collector, Quaternionf orientation) {
        float radius = state.diameter / 2.0F;
        Vector3f right = orientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f up = orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        square(pose, collector, DEShaders.REACTOR_ACCRETION_TYPE, axisVector(state.ringAxis, true), axisVector(state.ringAxis, false),
                radius, ACCRETION_EXTENT, state.collapseTime, state.collapse);
        square(pose, collector, DEShaders.REACTOR_CORONA_TYPE, right, up, radius, CORONA_EXTENT, state.collapseTime, state.collapse);
    }

    private static final float CORONA_EXTENT = 4.0F;
    private static final float ACCRETION_EXTENT = 3.4F;

    /**
     * Returns the two unit vectors that span the plane perpendicular to the axis; for Y these are
     * X and Z, which give a horizontal quad.
     */
    private static Vector3f axisVector(Direction.Axis axis, boolean first) {
        return switch (axis) {
            case X -> first ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
            case Y -> first ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 0.0F, 1.0F);
            case Z -> first ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        };
    }

    /**
     * The corners are ±u ±v scaled by size, in the order (-1,-1), (1,-1), (1,1), (-1,1). UVs run
     * from -extent to extent, so one UV unit equals one radius: radius 1.5 with extent 4 gives
     * size 6 and UV ±4.
     */
    private static void square(PoseStack pose, SubmitNodeCollector collector, RenderType type,
                               Vector3f uAxis, Vector3f vAxis, float radius, float extent, float time, float collapse) {
        float size = radius * extent;
        collector.submitCustomGeometry(pose, type, (entry, buffer) -> {
            float[] su = {-1.0F, 1.0F, 1.0F, -1.0F};
            float[] sv = {-1.0F, -1.0F, 1.0F, 1.0F};
            for (int i = 0; i < 4; i++) {
                float x = (uAxis.x * su[i] + vAxis.x * sv[i]) * size;
                float y = (uAxis.y * su[i] + vAxis.y * sv[i]) * size;
                float z = (uAxis.z * su[i] + vAxis.z * sv[i]) * size;
                DEShaders.params(buffer.addVertex(entry, x, y, z).setColor(-1)
                        .setUv(su[i] * extent, sv[i] * extent), time, collapse, 1.0F);
            }
        });
    }

    /**
     * Same as the full overload with no collapse.
     */
    static void core(PoseStack pose, SubmitNodeCollector collector, List<ObjModel.Quad> sphere, float time, float heat, float unrest) {
        core(pose, collector, sphere, time, heat, unrest, 0.0F);
    }

    /**
     * The shader path passes wrapped time, heat, unrest and a colour whose blue drops as collapse
     * rises, so collapse 0.25 gives blue 0.75. The fallback ignores time, heat, unrest and
     * collapse.
     */
    static void core(PoseStack pose, SubmitNodeCollector collector, List<ObjModel.Quad> sphere,
                     float time, float heat, float unrest, float collapse) {
        if (ShaderSettings.useShaders()) {
            ReactorRendering.submitShaderMesh(pose, collector, DEShaders.REACTOR_CORE_TYPE, sphere,
                    DEShaders.wrap(time, ReactorRendering.CORE_PERIOD), heat, unrest,
                    ARGB.colorFromFloat(1.0F, 1.0F, 1.0F - Mth.clamp(collapse, 0.0F, 1.0F), 1.0F), false);
        } else {
            ReactorRendering.submitMesh(pose, collector, ReactorRendering.CORE_FALLBACK, sphere, 1.0F, -1, true);
        }
    }

    /**
     * The scale sits inside its own push, so it does not leak to the caller. The shader path uses
     * SHIELD_SCALE and the fallback a fixed 1.06.
     */
    static void shield(PoseStack pose, SubmitNodeCollector collector, List<ObjModel.Quad> sphere, float time, float power) {
        pose.pushPose();
        if (ShaderSettings.useShaders()) {
            pose.scale(ReactorRendering.SHIELD_SCALE, ReactorRendering.SHIELD_SCALE, ReactorRendering.SHIELD_SCALE);
            ReactorRendering.submitShaderMesh(pose, collector, DEShaders.REACTOR_SHIELD_TYPE, sphere,
                    DEShaders.wrap(time, ReactorRendering.SHIELD_PERIOD), power, 0.0F, false);
        } else {
            pose.scale(1.06F, 1.06F, 1.06F);
            ReactorRendering.submitMesh(pose, collector, ReactorRendering.SHIELD_FALLBACK, sphere, 1.0F,
                    ARGB.colorFromFloat(1.0F, 0.2F, 0.55F, 1.0F), false);
        }
        pose.popPose();
    }

    /**
     * Each beam starts at the component offset shifted 0.3 against the component's facing, and
     * reach adds that 0.3 back. The shader path sizes beams by core radius; the fallback uses
     * coreSize, which is diameter / 2.2.
     */
    private static void beams(State state, PoseStack pose, SubmitNodeCollector collector) {
        float coreSize = state.diameter / 2.2F;
        float radius = state.diameter / 2.0F;
        float shieldLevel = state.shieldState;
        float extract = state.extractState;
        boolean shaders = ShaderSettings.useReactorBeamShaders();
        // Shader time advances 0.02 per tick before wrapping; the texture scroll runs at -1/120
        // per tick.
        float shaderTime = DEShaders.wrap(state.time * 0.02D, ReactorRendering.BEAM_PERIOD);
        float textureTime = state.time / -120.0F;
        for (int i = 0; i < state.beamCount; i++) {
            Direction facing = state.beamFacing[i];
            float[] offset = state.beamOffsets[i];
            // Straight-line distance to the component; an offset of (0, 5, 0) gives 5.
            float dist = Mth.sqrt(offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2]);
            float sx = offset[0] - facing.getStepX() * 0.3F;
            float sy = offset[1] - facing.getStepY() * 0.3F;
            float sz = offset[2] - facing.getStepZ() * 0.3F;
            float reach = dist + 0.3F;
            if (shaders) {
                // Injectors draw only the energy cone, with no field or extract cone.
                if (state.beamInjector[i]) {
                    shaderCone(collector, pose, DEShaders.REACTOR_BEAM_E_TYPE, sx, sy, sz, facing, ENERGY_WIDTH,
                            radius * INJECTOR_MOUTH[1], reach - radius * INJECTOR_MOUTH[0], shaderTime, shieldLevel, shieldLevel, 0.0F);
                    continue;
                }
                // The extract cone appears only while extractState is above zero and uses it as
                // its power.
                if (extract > 0.0F) {
                    shaderCone(collector, pose, DEShaders.REACTOR_BEAM_O_TYPE, sx, sy, sz, facing, EXTRACT_WIDTH,
                            radius * EXTRACT_MOUTH[1], reach - radius * EXTRACT_MOUTH[0], shaderTime, extract, extract, 0.0F);
                }
                // The 0.5 floor matches the one in shaderCone, so the fade ratio uses the drawn
                // length. For radius 2 and reach 5.3 the length is 4.06 and the fade is 2.2 / 4.06
                // ≈ 0.54.
                float fieldLength = Math.max(0.5F, reach - radius * FIELD_MOUTH[0]);
                shaderCone(collector, pose, DEShaders.REACTOR_BEAM_I_TYPE, sx, sy, sz, facing, FIELD_WIDTH,
                        radius * FIELD_MOUTH[1], reach - radius * FIELD_MOUTH[0], shaderTime, shieldLevel, shieldLevel,
                        Math.min(0.9F, radius * FIELD_DISSOLVE / fieldLength));
                continue;
            }
            if (state.beamInjector[i]) {
                // The fallback injector draws a 0.55 collar, then a long piece from the collar tip
                // that stops 1.1 coreSize short of the centre, with its length clamped at 0.
                float collar = 0.55F;
                float tx = sx + facing.getStepX() * collar;
                float ty = sy + facing.getStepY() * collar;
                float tz = sz + facing.getStepZ() * collar;
                float longLength = Math.max(0.0F, dist - collar - coreSize * 1.1F);
                float end = coreSize * 0.6F;
                texturePiece(collector, pose, ReactorRendering.ENERGY_BEAM_FALLBACK, sx, sy, sz, tx, ty, tz, facing,
                        ENERGY_WIDTH, ENERGY_WIDTH, collar, ENERGY_WIDTH, end, longLength, textureTime, ENERGY_BEAM, shieldLevel);
                continue;
            }
            // A non-injector draws two overlapping beams: a blue outer field beam and an orange
            // inner extract beam scrolling the other way. Both take shieldLevel as alpha, and the
            // inner one stops farther out (1.2 coreSize against 0.9).
            float collar = 0.75F;
            float tx = sx + facing.getStepX() * collar;
            float ty = sy + facing.getStepY() * collar;
            float tz = sz + facing.getStepZ() * collar;
            float innerLength = Math.max(0.0F, dist - collar - coreSize * 1.2F);
            float outerLength = Math.max(0.0F, dist - collar - coreSize * 0.9F);
            texturePiece(collector, pose, ReactorRendering.BEAM_FALLBACK, sx, sy, sz, tx, ty, tz, facing, FIELD_WIDTH,
                    FIELD_WIDTH, collar, FIELD_WIDTH, coreSize * 0.95F, outerLength, textureTime, FIELD_BEAM, shieldLevel);
            texturePiece(collector, pose, ReactorRendering.BEAM_FALLBACK, sx, sy, sz, tx, ty, tz, facing, EXTRACT_WIDTH,
                    EXTRACT_WIDTH, collar, EXTRACT_WIDTH, coreSize * 0.45F, innerLength, -textureTime, EXTRACT_BEAM, shieldLevel);
        }
    }

    /**
     * The 0.5 floor keeps a cone visible even when the component sits closer than the mouth
     * offset.
     */
    private static void shaderCone(SubmitNodeCollector collector, PoseStack pose, RenderType type,
                                   float sx, float sy, float sz, Direction facing, float startRadius, float endRadius,
                                   float length, float time, float power, float startup, float coreFade) {
        float cone = Math.max(0.5F, length);
        collector.submitCustomGeometry(pose, type,
                (entry, buffer) -> ReactorRendering.shaderBeam(entry, buffer, sx, sy, sz, facing, startRadius, endRadius,
                        cone, time, power, startup, coreFade));
    }

    /**
     * Both segments go into one geometry submission: the collar at s, then the long part at t. The
     * texture offset is shifted 0.1 between them, and the two calls pass their last two alpha
     * arguments in swapped order.
     */
    private static void texturePiece(SubmitNodeCollector collector, PoseStack pose, RenderType type,
                                     float sx, float sy, float sz, float tx, float ty, float tz, Direction facing,
                                     float shortStart, float shortEnd, float shortLength, float longStart, float longEnd,
                                     float longLength, float texOffset, int rgb, float alpha) {
        collector.submitCustomGeometry(pose, type, (entry, buffer) -> {
            ReactorRendering.textureBeam(entry, buffer, sx, sy, sz, facing, shortStart, shortEnd, shortLength, texOffset, rgb, 0.0F, alpha);
            ReactorRendering.textureBeam(entry, buffer, tx, ty, tz, facing, longStart, longEnd, longLength, texOffset + 0.1F, rgb, alpha, 0.0F);
        });
    }

    //Detonation
    private static final int[][] LEADING_WAVES = {{0, 34}, {5, 40}, {12, 48}};//start age, total lifetime
    /**
     * Blast wave n starts at 24 + 5n ticks and lives 140 + 12n ticks, so wave 3 runs from age 39
     * to 215.
     */
    private static final int BLAST_WAVES = 4;
    private static final int BLAST_START = 24;
    private static final int BLAST_SPACING = 5;
    private static final int BLAST_LIFE = 140;
    private static final int BLAST_LIFE_STEP = 12;
    /**
     * The fireball grows over 45 ticks and fades over the next 25, so it is gone after age 70.
     */
    private static final float FIREBALL_GROW = 45.0F;
    private static final float FIREBALL_END = FIREBALL_GROW + 25.0F;

    /**
     * Haze shells are drawn with or without shaders. The fireball, leading waves and blast waves
     * need shaders. All of them are flattened spheres around the centre.
     */
    private void explosion(State state, PoseStack pose, SubmitNodeCollector collector) {
        float age = state.detonation;
        float radius = state.radius;
        float progress = age / ReactorCoreBlockEntity.DETONATION_EFFECT_TICKS;

        // Haze stays at 0.12 until progress reaches 0.75, then falls linearly to 0 at 1; progress
        // 0.9 gives 0.12 * 0.4 = 0.048.
        float haze = 0.12F * Math.clamp((1.0F - progress) * 4.0F, 0.0F, 1.0F);
        if (haze > 0.0F) {
            // inside measures how deep the camera is within each shell's footprint, and the shell
            // fades as it rises. For radius 100, shell 1 is 170 wide and 4 tall, so a camera at
            // the centre gives inside 1 and alpha 0.
            float across = (float) Math.sqrt(state.camX * state.camX + state.camZ * state.camZ);
            for (int i = 1; i <= 5; i++) {
                float width = radius * (1.2F + i * 0.5F);
                float height = radius * 0.04F * i;
                float inside = Math.clamp(1.0F - across / (width * 0.5F), 0.0F, 1.0F)
                        * Math.clamp(1.0F - Math.abs(state.camY) / Math.max(1.0F, height * 2.0F), 0.0F, 1.0F);
                float alpha = haze * (1.0F - smooth(inside));
                if (alpha > 0.002F) {
                    flattened(pose, collector, width, height, ARGB.colorFromFloat(alpha, 1.0F, 1.0F, 1.0F));
                }
            }
        }

        if (!ShaderSettings.useShaders()) {
            return;
        }
        if (age <= FIREBALL_END) {
            // Ease-out growth: at age 22.5, grow is 0.5 and size is 0.75 of 0.3r. Burn ramps from
            // age 25 to 55 up to 1.8.
            float grow = Math.min(1.0F, age / FIREBALL_GROW);
            float size = radius * 0.30F * (1.0F - (1.0F - grow) * (1.0F - grow));
            float alpha = age > FIREBALL_GROW ? 1.0F - (age - FIREBALL_GROW) / (FIREBALL_END - FIREBALL_GROW) : 1.0F;
            float burn = Math.clamp((age - 25.0F) / 30.0F, 0.0F, 1.0F) * 1.8F;
            flattened(pose, collector, DEShaders.EXPLOSION_CORE_EFFECT_TYPE, size, size * 0.6F, explosionTime(state, 0.0F), burn, alpha);
        }
        // Each row holds a start age and a lifetime. Reach eases out to a full width of 2r, alpha
        // falls as (1 - t)², and each wave's shader time is offset by a different multiple of
        // 2711.
        for (int i = 0; i < LEADING_WAVES.length; i++) {
            float local = age - LEADING_WAVES[i][0];
            float life = LEADING_WAVES[i][1];
            if (local < 0.0F || local > life) {
                continue;
            }
            float t = local / life;
            float reach = 1.0F - (1.0F - t) * (1.0F - t);
            flattened(pose, collector, DEShaders.EXPLOSION_LEADING_WAVE_TYPE, radius * reach * 2.0F, 1.5F, explosionTime(state, (i + 1) * 2711.0F),
                    t * 2.5F, (1.0F - t) * (1.0F - t));
        }
        for (int wave = 0; wave < BLAST_WAVES; wave++) {
            float local = age - BLAST_START - wave * BLAST_SPACING;
            float life = BLAST_LIFE + wave * BLAST_LIFE_STEP;
            if (local < 0.0F || local > life) {
                continue;
            }
            float t = local / life;
            // Fades in over the first 25 ticks and is capped by 1 - t, then smoothly fades out for
            // t from 0.45 to 1; t = 0.725 maps to 0.5, which gives a factor of 0.5.
            float alpha = Math.min(Math.clamp(local / 25.0F, 0.0F, 1.0F), 1.0F - t)
                    * (1.0F - smooth(Math.clamp((t - 0.45F) / 0.55F, 0.0F, 1.0F)));
            if (alpha <= 0.002F) {
                continue;
            }
            flattened(pose, collector, DEShaders.EXPLOSION_BLAST_WAVE_TYPE, radius * t * 2.0F, radius * 0.18F * t * (wave + 1),
                    explosionTime(state, (wave + 1) * 1543.0F), t, alpha);
        }
    }

    /**
     * Smoothstep 3t² - 2t³, mapping 0, 0.5 and 1 to themselves with flat ends.
     */
    private static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    private static float explosionTime(State state, float offset) {
        return DEShaders.wrap((state.time + offset) / 10.0D, ReactorRendering.EXPLOSION_PERIOD);
    }

    /**
     * Stretches the blast sphere by width horizontally; the height floor of 0.05 stops the shell
     * from collapsing flat, and a width of zero or less draws nothing.
     */
    private void flattened(PoseStack pose, SubmitNodeCollector collector, float width, float height, int colour) {
        if (width <= 0.0F) {
            return;
        }
        pose.pushPose();
        pose.scale(width, Math.max(0.05F, height), width);
        ReactorRendering.submitMesh(pose, collector, ReactorRendering.HAZE, BLAST_SPHERE,
                1.0F, colour, true);
        pose.popPose();
    }

    private void flattened(PoseStack pose, SubmitNodeCollector collector, RenderType type, float width, float height, float time, float scale, float alpha) {
        if (width <= 0.0F) {
            return;
        }
        pose.pushPose();
        pose.scale(width, Math.max(0.05F, height), width);
        ReactorRendering.submitShaderMesh(pose, collector, type, BLAST_SPHERE, time, scale, alpha, true);
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Drawn from up to 1024 blocks away.
        return 1024;
    }
}

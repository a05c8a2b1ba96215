/*
 * Draws the guardian's death sequence from the tick count held in the render state. The body
 * renderer calls applyBodyTransform to roll, jitter and shrink the model, and learns from it when
 * to stop drawing the body. submitLayer then adds cracking lines, shed fragments and a swelling
 * core up to the shockwave tick, and submitShockwave takes over from that tick until the end tick.
 * All phase boundaries come from GuardianTimeline. Random shapes are rebuilt from fixed seeds, the
 * entity id or coarse tick buckets on every call, so they hold steady between frames.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.client.obj.ObjModel;

/** Procedural death cinematic: a spiral, a shattering, and a detonation. */
final class GuardianDeathRenderer {
    /**
     * Shared seed for cracks and fragments. Fragments use it unchanged, so every frame regenerates
     * the same starting layout.
     */
    private static final long EFFECT_SEED = 0xD34DCA05L;
    /**
     * Each crack arm is a polyline with this many segments, so it has seven points counting the
     * origin.
     */
    private static final int CRACK_SEGMENTS = 6;
    /**
     * The fragment count also sets the release stagger: fragment i starts moving once progress
     * passes i / 90 * 0.6.
     */
    private static final int FRAGMENTS = 90;
    /**
     * Half-extent of each fragment's crossed squares, so every square is 0.18 across.
     */
    private static final float FRAGMENT_SIZE = 0.09F;
    private static final int WAVE_SEGMENTS = 96;
    /**
     * Radial offsets for the shockwave rim, filled once. The extra slot repeats the first entry,
     * so reading index i + 1 for the last segment is valid and the ring closes.
     */
    private static final double[] WAVE_FRACTURE = new double[WAVE_SEGMENTS + 1];

    static {
        // A fixed seed gives every guardian the same rim outline. Each entry is a sine lobe of
        // amplitude 0.6 plus uniform noise in [-0.5, 0.5), so entries stay within about ±1.1
        // before submitShockwave scales them.
        var random = new java.util.Random(844503915095L);
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            double lobe = Math.sin(i * 0.9 + random.nextDouble() * 6.0) * 0.6;
            WAVE_FRACTURE[i] = lobe + random.nextDouble() - 0.5;
        }
        // Copies the first value so the outline meets itself where segment 95 joins segment 0.
        WAVE_FRACTURE[WAVE_SEGMENTS] = WAVE_FRACTURE[0];
    }

    private GuardianDeathRenderer() {
    }

    /**
     * Applies the body transform for the current death moment and reports when
     * the body has fully collapsed and should be withheld, so only the
     * cinematic remains.
     */
    static boolean applyBodyTransform(DraconicGuardianRenderer.State state, PoseStack pose) {
        // The result is true only from the shockwave tick onward. A non-positive tick means the
        // guardian is not dying, and the pose is left untouched.
        float t = state.deathTicks;
        if (t <= 0) {
            return false;
        }
        if (t >= GuardianTimeline.SHOCKWAVE_TICK) {
            return true;
        }
        // Three phase fractions drive the motion: spiral drives the lurch, lateSpiral widens the
        // sway, and collapse damps the roll.
        float spiral = GuardianTimeline.progress(t, 0, GuardianTimeline.SPIRAL_END);
        float lateSpiral = GuardianTimeline.progress(t, GuardianTimeline.SPIRAL_END, GuardianTimeline.REACTION_END);
        float collapse = GuardianTimeline.progress(t, GuardianTimeline.REACTION_END, GuardianTimeline.SUSPENSION_END);

        // Lurching rotation: violent roll that eases off as the collapse sets in.
        float lurch = Math.max(0.0F, Mth.sin(spiral * (float) Math.PI * 4.0F) - 0.68F);
        // The sway amplitude grows from ±18 degrees when lateSpiral is 0 to ±42 degrees when it is
        // 1. The lurch adds at most (1 - 0.68) * 70 = 22.4 degrees, and only on the two positive
        // peaks of the sine across the spiral phase.
        float roll = Mth.sin(t * 0.06F) * (18.0F + lateSpiral * 24.0F) + lurch * 70.0F;
        // When collapse reaches 1, only 30% of the roll remains.
        pose.mulPose(Axis.ZP.rotationDegrees(roll * (1.0F - collapse * 0.7F)));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.09F) * (6.0F + lateSpiral * 15.0F)));

        // The seizure window and the shrink window are exclusive. Before DISINTEGRATION_END the
        // body only rolls.
        if (t >= GuardianTimeline.DISINTEGRATION_END && t < GuardianTimeline.BUILDUP_END) {
            // Seizure: rapid jitter concentrated just before detonation.
            var random = new java.util.Random(state.entityId * 31L + (long) (t / 2.0F));
            // The generator above is reseeded from the entity id and t / 2, so one offset holds
            // for two ticks. Jitter amplitude grows with seizure, up to ±0.35 horizontally and
            // ±0.225 vertically.
            float seizure = GuardianTimeline.progress(t, GuardianTimeline.DISINTEGRATION_END, GuardianTimeline.BUILDUP_END);
            pose.translate(
                    (random.nextFloat() - 0.5F) * seizure * 0.7F,
                    (random.nextFloat() - 0.5F) * seizure * 0.45F,
                    (random.nextFloat() - 0.5F) * seizure * 0.7F);
        } else if (t >= GuardianTimeline.BUILDUP_END) {
            // Smoothed shrink from full size at BUILDUP_END towards nothing at the shockwave tick.
            float vanish = 1.0F - GuardianTimeline.smooth(GuardianTimeline.progress(t, GuardianTimeline.BUILDUP_END, GuardianTimeline.SHOCKWAVE_TICK));
            // The floor keeps the body at no less than 2.5% of its size until it is withheld.
            float scale = Math.max(0.025F, vanish);
            pose.scale(scale, scale, scale);
        }
        // The body is still drawn, with the transforms above applied.
        return false;
    }

    /** Submits cracks, fragments and the core while the guardian is dying. */
    static void submitLayer(
            DraconicGuardianRenderer.State state,
            PoseStack pose,
            SubmitNodeCollector collector,
            List<ObjModel.Quad> sphere) {
        float t = state.deathTicks;
        // Uses the same window as the body transform, so the overlay ends on the tick the
        // shockwave begins.
        if (t <= 0 || t >= GuardianTimeline.SHOCKWAVE_TICK) {
            return;
        }
        // Order only affects submission. Each effect checks its own phase, so before
        // SUSPENSION_END only the cracks appear.
        submitCracks(state, t, pose, collector);
        submitFragments(t, pose, collector);
        submitCore(t, pose, collector, sphere);
    }

    private static void submitCracks(
            DraconicGuardianRenderer.State state, float t, PoseStack pose, SubmitNodeCollector collector) {
        // Cracks grow over the whole run up to BUILDUP_END. For example, amount 0.5 gives 6 + 3 =
        // 9 arms and a line width of 3.0.
        float amount = GuardianTimeline.progress(t, 0, GuardianTimeline.BUILDUP_END);
        int arms = 6 + (int) (amount * 6.0F);
        float width = 1.5F + amount * 3.0F;
        // t / 3 changes the seed every three ticks, so the crack pattern redraws in discrete jumps
        // rather than every frame. The entity id keeps two dying guardians from sharing a pattern.
        long seed = EFFECT_SEED ^ (state.entityId * 31L) ^ (long) (t / 3.0F);
        collector.submitCustomGeometry(pose, RenderTypes.lines(), (matrices, buffer) -> {
            // A new generator seeded inside the callback replays the same sequence each time the
            // callback runs.
            var random = new java.util.Random(seed);
            for (int arm = 0; arm < arms; arm++) {
                double dx = (random.nextDouble() - 0.5) * 2.0;
                // The vertical spread is a quarter of the horizontal spread, so arms run mostly
                // sideways.
                double dy = (random.nextDouble() - 0.5) * 0.5;
                double dz = (random.nextDouble() - 0.5) * 2.0;
                // Arm length is 3 to 9 units, scaled by 0.35 + amount. At amount 0.5 that gives
                // 2.55 to 7.65 units.
                double reach = (3.0 + random.nextDouble() * 6.0) * (0.35 + amount);

                float x = 0.0F;
                float y = 0.0F;
                float z = 0.0F;
                int lastColor = 0;
                for (int segment = 0; segment <= CRACK_SEGMENTS; segment++) {
                    double along = segment / (double) CRACK_SEGMENTS;
                    // The first point gets no wander, so every arm starts at the origin.
                    double wander = segment == 0 ? 0.0 : 0.45;
                    float nx = (float) (dx * reach * along + (random.nextDouble() - 0.5) * wander);
                    float ny = (float) (dy * reach * along + (random.nextDouble() - 0.5) * wander);
                    float nz = (float) (dz * reach * along + (random.nextDouble() - 0.5) * wander);
                    // Alpha fades along the arm, from 235 at the root to 235 * 0.45 = 105 at the
                    // tip.
                    int alpha = (int) (235 * (1.0F - (float) along * 0.55F));
                    // Packs ARGB with alpha in the top byte. The green byte is 190 at the root and
                    // 30 elsewhere, which brightens each arm's origin.
                    int color = (alpha << 24) | 0xFF0000 | ((segment == 0 ? 190 : 30) << 8) | 0x28;
                    // Point 0 only seeds the start position, so six segments are emitted per arm.
                    if (segment > 0) {
                        line(buffer, matrices, x, y, z, lastColor, nx, ny, nz, color, width);
                    }
                    x = nx;
                    y = ny;
                    z = nz;
                    lastColor = color;
                }
            }
        });
    }

    private static void line(
            VertexConsumer buffer,
            PoseStack.Pose matrices,
            float ax,
            float ay,
            float az,
            int ac,
            float bx,
            float by,
            float bz,
            int bc,
            float width) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips near-zero segments, because normalising them would divide by about zero.
        if (length < 1.0e-4F) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        // The line render type takes the segment's unit direction as the normal. Both endpoints
        // share it.
        buffer.addVertex(matrices, ax, ay, az).setColor(ac).setNormal(matrices, dx, dy, dz).setLineWidth(width);
        buffer.addVertex(matrices, bx, by, bz).setColor(bc).setNormal(matrices, dx, dy, dz).setLineWidth(width);
    }

    private static void submitFragments(float t, PoseStack pose, SubmitNodeCollector collector) {
        // Fragments exist from SUSPENSION_END up to BUILDUP_END.
        float progress = GuardianTimeline.progress(t, GuardianTimeline.SUSPENSION_END, GuardianTimeline.BUILDUP_END);
        if (progress <= 0 || t >= GuardianTimeline.SHOCKWAVE_TICK) {
            return;
        }
        collector.submitCustomGeometry(pose, GuardianRenderTypes.additiveColor(), (matrices, buffer) -> {
            // The constant seed gives every fragment the same start point and brightness on every
            // frame. Only progress moves them.
            var random = new java.util.Random(EFFECT_SEED);
            for (int i = 0; i < FRAGMENTS; i++) {
                double startX = (random.nextDouble() - 0.5) * 16.0;
                double startY = (random.nextDouble() - 0.5) * 3.0;
                // Start points fill a box 16 wide, 3 tall and 22 deep around the origin.
                double startZ = (random.nextDouble() - 0.5) * 22.0;
                int bright = 60 + random.nextInt(80);

                // Each fragment moves from 0 to 1 over 0.4 of progress, offset by its index. For
                // example, at progress 0.5, fragment 45 has release (0.5 - 0.3) / 0.4 = 0.5.
                float release = (progress - i / (float) FRAGMENTS * 0.6F) / 0.4F;
                release = Mth.clamp(release, 0.0F, 1.0F);
                if (release <= 0) {
                    continue;
                }

                // Low outward surge during the shed, then a reel back toward
                // the heart, fading as it returns.
                double surge = Math.sin(Math.min(release, 0.5F) * Math.PI) * 3.5;
                // reel stays 0 until release passes 0.45, then climbs to 1 when release reaches 1.
                double reel = Math.max(0.0, release - 0.45) / 0.55;
                double length = Math.max(Math.sqrt(startX * startX + startY * startY + startZ * startZ), 0.1);
                // The surge pushes the fragment 3.5 units outward at release 0.5. The factor (1 -
                // reel) then pulls it back to the origin, where it arrives at release 1.
                double scale = (1.0 + surge / length) * (1.0 - reel);
                float x = (float) (startX * scale);
                float y = (float) (startY * scale);
                float z = (float) (startZ * scale);
                // Alpha drops from 255 to 153 as reel goes to 1. The green byte varies per
                // fragment between 60 and 139.
                int color = ((int) (255 * (1.0F - (float) reel * 0.4F)) << 24) | 0xFF0000 | (bright << 8) | 0x28;

                float s = FRAGMENT_SIZE;
                // Three axis-aligned squares cross at the fragment centre, so it reads as solid
                // from any viewing angle.
                GuardianRenderTypes.quad2(
                        buffer, matrices, x - s, y - s, z, color, x + s, y - s, z, color, x + s, y + s, z, color, x - s, y + s, z, color);
                GuardianRenderTypes.quad2(
                        buffer, matrices, x, y - s, z - s, color, x, y - s, z + s, color, x, y + s, z + s, color, x, y + s, z - s, color);
                GuardianRenderTypes.quad2(
                        buffer, matrices, x - s, y, z - s, color, x + s, y, z - s, color, x + s, y, z + s, color, x - s, y, z + s, color);
            }
        });
    }

    private static void submitCore(float t, PoseStack pose, SubmitNodeCollector collector, List<ObjModel.Quad> sphere) {
        // The core appears over the same window as the fragments.
        float showing = GuardianTimeline.progress(t, GuardianTimeline.SUSPENSION_END, GuardianTimeline.BUILDUP_END);
        if (showing <= 0 || t >= GuardianTimeline.SHOCKWAVE_TICK) {
            return;
        }
        // Radius grows quadratically. showing 0.5 gives 0.35 + 0.25 * 3.8 = 1.3, and showing 1
        // gives 4.15.
        float radius = 0.35F + showing * showing * 3.8F;
        if (t >= GuardianTimeline.BUILDUP_END) {
            // After BUILDUP_END the core shrinks towards the shockwave tick, but never below 0.08.
            radius = Math.max(0.08F, radius * (1.0F - GuardianTimeline.progress(t, GuardianTimeline.BUILDUP_END, GuardianTimeline.SHOCKWAVE_TICK)));
        }
        // The red and blue channels brighten as showing rises, while green stays at 0.04.
        int color = GuardianRenderTypes.argb(1.0F, 0.08F + showing * 0.45F, 0.04F, 0.35F + showing * 0.6F);

        // Push/pop confines the spin and the radius scale to the sphere, leaving the caller's pose
        // unchanged.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(t * 0.03F));
        pose.scale(radius, radius, radius);
        collector.submitCustomGeometry(pose, GuardianRenderTypes.additiveColor(), (matrices, buffer) -> {
            // Every sphere quad is emitted in one flat colour. Its vertex positions are scaled by
            // radius through the pose.
            for (ObjModel.Quad quad : sphere) {
                ObjModel.Vertex a = quad.a();
                ObjModel.Vertex b = quad.b();
                ObjModel.Vertex c = quad.c();
                ObjModel.Vertex d = quad.d();
                GuardianRenderTypes.quad2(
                        buffer,
                        matrices,
                        a.x(),
                        a.y(),
                        a.z(),
                        color,
                        b.x(),
                        b.y(),
                        b.z(),
                        color,
                        c.x(),
                        c.y(),
                        c.z(),
                        color,
                        d.x(),
                        d.y(),
                        d.z(),
                        color);
            }
        });
        pose.popPose();
    }

    /**
     * The detonation shockwave, drawn in the guardian's local space.
     *
     * <p>Three expanding bands, a low curtain along the wave front, and lances
     * jutting outward wherever the jagged rim pushes furthest.
     */
    static void submitShockwave(DraconicGuardianRenderer.State state, PoseStack pose, SubmitNodeCollector collector) {
        // This runs only from the shockwave tick, the point where applyBodyTransform withholds the
        // body and submitLayer stops.
        float t = state.deathTicks;
        if (t < GuardianTimeline.SHOCKWAVE_TICK) {
            return;
        }
        float wave = GuardianTimeline.progress(t, GuardianTimeline.SHOCKWAVE_TICK, GuardianTimeline.END_TICK);
        if (wave >= 1) {
            return;
        }
        // Radius grows fast early on (p^0.55); alpha falls off as 1 - p^2.
        double radius = GuardianTimeline.SHOCKWAVE_RADIUS * Math.pow(wave, 0.55);
        float alpha = 1.0F - wave * wave;
        // The rim jaggedness fades out as the wave expands.
        double jaggedness = (1.0F - wave) * 0.22F;

        // Scales the shared table into a per-call copy, leaving the static offsets unchanged.
        double[] fracture = new double[WAVE_SEGMENTS + 1];
        for (int i = 0; i <= WAVE_SEGMENTS; i++) {
            fracture[i] = WAVE_FRACTURE[i] * jaggedness;
        }
        pose.pushPose();
        // Raises the whole wave to core height, so each y value passed below is relative to that
        // level.
        pose.translate(0.0, GuardianTimeline.CORE_HEIGHT, 0.0);
        collector.submitCustomGeometry(pose, GuardianRenderTypes.additiveColor(), (matrices, buffer) -> {
            // Wide inner wake fading toward the centre.
            band(buffer, matrices, radius, fracture, -radius * 0.45 - 6.0, 0.0, -2.0, alpha * 0.4F, 0.45F, 0.1F, 0.9F);
            // Shock band: the bright leading edge.
            band(buffer, matrices, radius, fracture, -2.5, 2.5, -2.0, alpha * 0.95F, 1.0F, 0.35F, 0.85F);
            // Slower inner ring trailing behind.
            band(buffer, matrices, radius * 0.58, fracture, -4.0, 2.0, -3.0, alpha * 0.35F, 0.7F, 0.15F, 1.0F);
            // Curtain rising from the wave front.
            curtain(buffer, matrices, radius, fracture, alpha * 0.3F);
            // The lances get full alpha and scale their root colour themselves.
            lances(buffer, matrices, radius, fracture, alpha);
        });
        pose.popPose();
    }

    private static double cos(int segment) {
        // Angle of a rim vertex. 96 segments give 3.75 degrees each, and segment 96 returns to
        // angle 0.
        return Math.cos(Math.PI * 2 * segment / WAVE_SEGMENTS);
    }

    private static double sin(int segment) {
        return Math.sin(Math.PI * 2 * segment / WAVE_SEGMENTS);
    }

    /** A horizontal annulus fading to transparent at both radial edges. */
    private static void band(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            double radius,
            double[] fracture,
            double innerDelta,
            double outerDelta,
            double y,
            float alpha,
            float red,
            float green,
            float blue) {
        // A zero radius on the first tick of the wave, or a spent alpha, emits nothing.
        if (radius <= 0 || alpha <= 0) {
            return;
        }
        // Both colours share a hue. Interpolation between them gives the fade from the rim out to
        // each edge.
        int clear = GuardianRenderTypes.argb(red, green, blue, 0.0F);
        int solid = GuardianRenderTypes.argb(red, green, blue, alpha);
        float fy = (float) y;
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            double c0 = cos(i);
            double s0 = sin(i);
            double c1 = cos(i + 1);
            double s1 = sin(i + 1);
            // The rim radius at each end of the segment, pushed in or out by the fracture offset.
            double r0 = radius * (1.0 + fracture[i]);
            double r1 = radius * (1.0 + fracture[i + 1]);
            // Clamping at 0 stops an inner edge that passes the centre from flipping to the far
            // side.
            double in0 = Math.max(0.0, r0 + innerDelta);
            double in1 = Math.max(0.0, r1 + innerDelta);
            // The outer width is at least 1. A band with outerDelta 0.0 still gets a fade one unit
            // wide.
            double out0 = r0 + Math.max(1.0, outerDelta);
            double out1 = r1 + Math.max(1.0, outerDelta);

            // This quad fades inward from the solid rim. The quad after it fades outward, so the
            // brightest line sits exactly on the rim.
            GuardianRenderTypes.quad2(
                    buffer,
                    pose,
                    (float) (c0 * in0),
                    fy,
                    (float) (s0 * in0),
                    clear,
                    (float) (c0 * r0),
                    fy,
                    (float) (s0 * r0),
                    solid,
                    (float) (c1 * r1),
                    fy,
                    (float) (s1 * r1),
                    solid,
                    (float) (c1 * in1),
                    fy,
                    (float) (s1 * in1),
                    clear);
            GuardianRenderTypes.quad2(
                    buffer,
                    pose,
                    (float) (c0 * r0),
                    fy,
                    (float) (s0 * r0),
                    solid,
                    (float) (c0 * out0),
                    fy,
                    (float) (s0 * out0),
                    clear,
                    (float) (c1 * out1),
                    fy,
                    (float) (s1 * out1),
                    clear,
                    (float) (c1 * r1),
                    fy,
                    (float) (s1 * r1),
                    solid);
        }
    }

    /** A vertical curtain standing on the wave front, fading toward its top. */
    private static void curtain(VertexConsumer buffer, PoseStack.Pose pose, double radius, double[] fracture, float alpha) {
        if (alpha <= 0) {
            return;
        }
        // The curtain grows slowly with the wave: radius 100 gives a height of 11.
        double height = 5.0 + radius * 0.06;
        int foot = GuardianRenderTypes.argb(0.85F, 0.2F, 1.0F, alpha);
        int rim = GuardianRenderTypes.argb(0.5F, 0.05F, 0.8F, 0.0F);
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            double r0 = radius * (1.0 + fracture[i]);
            double r1 = radius * (1.0 + fracture[i + 1]);
            // The top follows the fracture three times as strongly as the foot, so the curtain is
            // taller where the rim bulges out.
            float top0 = (float) (-2.5 + height * (1.0 + fracture[i] * 3.0));
            float top1 = (float) (-2.5 + height * (1.0 + fracture[i + 1] * 3.0));
            float x0 = (float) (cos(i) * r0);
            float z0 = (float) (sin(i) * r0);
            float x1 = (float) (cos(i + 1) * r1);
            float z1 = (float) (sin(i + 1) * r1);
            // The foot at y = -2.5 carries the alpha, and the top fades to clear.
            GuardianRenderTypes.quad2(
                    buffer, pose, x0, -2.5F, z0, foot, x0, top0, z0, rim, x1, top1, z1, rim, x1, -2.5F, z1, foot);
        }
    }

    /** Tapering lances jutting past the rim where the fracture pushes it furthest out. */
    private static void lances(VertexConsumer buffer, PoseStack.Pose pose, double radius, double[] fracture, float alpha) {
        if (alpha <= 0) {
            return;
        }
        int rootColor = GuardianRenderTypes.argb(1.0F, 0.3F, 0.9F, alpha * 0.5F);
        int tipColor = GuardianRenderTypes.argb(1.0F, 0.85F, 1.0F, 0.0F);
        // Root half-width grows with the radius: radius 100 gives 1.8.
        double width = radius * 0.012 + 0.6;
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            // Only segments whose rim bulges outward by more than 0.06 grow a lance.
            if (fracture[i] <= 0.06) {
                continue;
            }
            double c = cos(i);
            double s = sin(i);
            double base = radius * (1.0 + fracture[i]);
            // The tip extends beyond the root by radius * (0.05 + fracture), so bigger bulges give
            // longer lances.
            double len = base + radius * (0.05 + fracture[i]);
            float tx = (float) (c * len);
            float tz = (float) (s * len);
            // The tip is passed twice, so the quad collapses into a triangle. Its root straddles
            // the rim perpendicular to the radial direction.
            GuardianRenderTypes.quad2(
                    buffer,
                    pose,
                    (float) (c * base - s * width),
                    -2.0F,
                    (float) (s * base + c * width),
                    rootColor,
                    (float) (c * base + s * width),
                    -2.0F,
                    (float) (s * base - c * width),
                    rootColor,
                    tx,
                    -2.0F,
                    tz,
                    tipColor,
                    tx,
                    -2.0F,
                    tz,
                    tipColor);
        }
    }
}

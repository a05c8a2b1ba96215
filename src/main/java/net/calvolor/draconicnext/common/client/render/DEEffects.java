/*
 * Builds and submits client-side fusion visuals: simulated spark billboards, textured orbs and
 * jagged energy bolts, plus the sound events they use. Sparks live in a SparkList that ticks them
 * and flattens them through extract into a seven-floats-per-spark array that submitSparks reads
 * back, so both sides must keep that layout in step. submitOrb draws a precomputed unit
 * icosahedron, while submitBolt builds a trunk polyline by midpoint displacement, may add side
 * branches, and then emits a prism per segment. All geometry goes through submitCustomGeometry
 * with render types from DERenderTypes, and textured vertices are written full-bright through
 * vertex.
 */
package net.calvolor.draconicnext.common.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Custom-rendered fusion effects: spark particles from the 8x8 particle atlas,
 * textured orbs, jagged energy bolts, and the sound events they use. All
 * geometry is submitted as custom geometry through the SubmitNodeCollector.
 */
public final class DEEffects {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private DEEffects() {}

    /** The 8x8 particle atlas the sparks are drawn from. */
    public static final Identifier PARTICLE_SHEET =
            DraconicNext.id("textures/particle/particles.png");
    /** Solid fusion orb. */
    public static final Identifier FUSION_ORB =
            DraconicNext.id("textures/blocks/fusion_crafting/fusion_particle.png");
    /** Celestial manipulator orb. */
    public static final Identifier CELESTIAL_ORB =
            DraconicNext.id("textures/particle/celestial_manipulator.png");

    /**
     * This is a packed lightmap value whose block and sky halves are each 0xF0, the maximum, so
     * effects drawn through vertex ignore world lighting.
     */
    public static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Each event is built once, when the class is initialised, from an id in the mod's namespace.
     */
    public static final SoundEvent FUSION_COMPLETE = sound("fusion_complete");
    public static final SoundEvent FUSION_ROTATION = sound("fusion_rotation");
    public static final SoundEvent ENERGY_BOLT = sound("energy_bolt");
    public static final SoundEvent SUN_DIAL = sound("sun_dial_effect");
    public static final SoundEvent ELECTRIC_BUZZ = sound("electric_buzz");
    public static final SoundEvent BOOM = sound("boom");

    /**
     * Wraps a mod-namespaced id in a variable-range sound event. The name becomes the id's path.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(DraconicNext.id(name));
    }

    /**
     * Each channel is expected in 0..1 and is scaled to a byte. For example, argb(0.32, 0.4, 0.62,
     * 0.95) gives bytes 81, 102, 158 and 242, which is 0x51669EF2.
     */
    public static int argb(float a, float r, float g, float b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * The int cast truncates toward zero, so 1.0 maps to 255 but 0.999 maps to 254. Negative
     * inputs clamp to 0 and inputs above 1 clamp to 255.
     */
    private static int clamp(float v) {
        return Mth.clamp((int) (v * 255f), 0, 255);
    }

    // -- Spark particles --

    /**
     * A simulated spark particle: it drifts with its velocity each tick and
     * shrinks to nothing over the last part of its life.
     */
    public static class Spark {
        /**
         * x, y, z hold the current position and xo, yo, zo the position one tick earlier; extract
         * interpolates between the two. mx, my, mz are the per-tick velocity.
         */
        public double x, y, z, xo, yo, zo, mx, my, mz;
        /**
         * texX and texY select the atlas cell. Frame animation in tick only runs while texY is row
         * 1.
         */
        public int age, maxAge = 20, texX, texY = 1;
        public float scale = 1f, red = 1f, green = 1f, blue = 1f, alpha = 1f;
        /**
         * tick sets this once age passes maxAge, and SparkList.tick then drops the spark.
         */
        public boolean removed;
        /** Animate the atlas frame with age instead of keeping a fixed one. */
        public boolean randomFrame = true;

        protected final Random random;
        /**
         * A per-spark offset of 0..4 keeps sparks spawned together from showing the same atlas
         * frame.
         */
        protected final int framePhase;
        /** Full size the spark shrinks from in the last stretch of its life. */
        float baseScale = 1f;

        /**
         * update recomputes scale from baseScale once the shrink starts, so setting scale alone is
         * overwritten late in the spark's life.
         */
        public void baseScale(float scale) {
            this.baseScale = scale;
        }

        /**
         * The previous position starts equal to the current one, so interpolation before the first
         * tick stays at the spawn point. The constructor also consumes one random int for
         * framePhase.
         */
        public Spark(Random random, Vec3 position) {
            this.random = random;
            this.x = this.xo = position.x;
            this.y = this.yo = position.y;
            this.z = this.zo = position.z;
            this.framePhase = random.nextInt(5);
        }

        /** A small spark drifting off from {@code position} in a random direction. */
        public static Spark sub(Random random, Vec3 position, float scale) {
            Spark s = new Spark(random, position);
            Vec3 dir = randomUnit(random);
            // The speed is 0.03 to 0.06 blocks per tick times scale; a scale of 2 gives 0.06 to
            // 0.12.
            double speed = (0.03 + random.nextDouble() * 0.03) * scale;
            s.mx = dir.x * speed;
            s.my = dir.y * speed;
            s.mz = dir.z * speed;
            // The lifetime is 12 to 27 ticks.
            s.maxAge = 12 + random.nextInt(16);
            // Zeroing red while green and blue stay at 1 tints the spark cyan.
            s.red = 0f;
            s.scale = scale;
            s.baseScale = scale;
            return s;
        }

        /**
         * The order of steps matters: the previous position is saved before update moves the
         * spark. The age test uses the pre-increment value, so the spark is only removed on the
         * tick where age was maxAge + 1, after maxAge + 2 updates. The method is final so
         * subclasses cannot skip this bookkeeping.
         */
        public final void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (randomFrame && texY == 1) {
                // The frame advances every two ticks through columns 0..4. For example, framePhase
                // 3 at age 7 gives (3 + 3) % 5 = 1.
                texX = (framePhase + age / 2) % 5;
            }
            update();
            if (age++ > maxAge) {
                removed = true;
            }
        }

        /**
         * One movement/life step: velocity damped by 0.93, a slight upward
         * drift and a late shrink-to-zero. Subclasses override this to change
         * how the spark moves.
         */
        protected void update() {
            mx *= 0.93;
            // Damping by 0.93 with a constant +0.002 makes vertical speed settle toward 0.002 /
            // 0.07, about 0.029 upward per tick, whatever the initial velocity.
            my = my * 0.93 + 0.002;
            mz *= 0.93;
            x += mx;
            y += my;
            z += mz;

            // Math.max keeps a maxAge of 0 from dividing by zero.
            float age01 = (float) age / Math.max(1, maxAge);
            // Sparks only shrink over the last 40% of their life.
            if (age01 > 0.6f) {
                // The shrink is quadratic. With maxAge 20 at age 16, age01 is 0.8, shrink is 0.5
                // and scale is baseScale * 0.25. Past maxAge, age01 exceeds 1 and the min caps
                // shrink at 1, so the scale is 0.
                float shrink = Math.min(1f, (age01 - 0.6f) / 0.4f);
                scale = baseScale * (1f - shrink) * (1f - shrink);
            }
        }
    }

    /**
     * Three independent Gaussians, once normalised, give a direction uniform over the sphere. A
     * near-zero vector falls back to straight up, so normalisation never sees a zero length.
     */
    static Vec3 randomUnit(Random random) {
        Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
        return v.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : v.normalize();
    }

    /**
     * Capacity-capped spark simulator: ticks the sparks and flattens them into
     * the float stream {@link #submitSparks} draws, seven floats each.
     */
    public static final class SparkList {
        /**
         * Once 4000 sparks are held, add silently discards new ones.
         */
        private static final int MAX = 4000;
        private final List<Spark> sparks = new ArrayList<>();

        public void add(Spark spark) {
            if (sparks.size() < MAX) {
                sparks.add(spark);
            }
        }

        /**
         * All sparks are ticked first and removed afterwards in one pass, so removal never shifts
         * indices during the loop.
         */
        public void tick() {
            for (int i = 0; i < sparks.size(); i++) {
                sparks.get(i).tick();
            }
            sparks.removeIf(s -> s.removed);
        }

        public boolean isEmpty() {
            return sparks.isEmpty();
        }

        /**
         * Flattens the sparks for upload: 7 floats per spark - centre relative
         * to {@code origin}, size, packed ARGB bits and the atlas cell's UV.
         */
        public float[] extract(BlockPos origin, float partialTick) {
            // An empty list yields a zero-length array, which submitSparks treats as nothing to
            // draw.
            float[] out = new float[sparks.size() * 7];
            int i = 0;
            for (Spark s : sparks) {
                // The position is interpolated between the last two ticks by partialTick and made
                // relative to the origin block's corner.
                out[i++] = (float) (Mth.lerp(partialTick, s.xo, s.x) - origin.getX());
                out[i++] = (float) (Mth.lerp(partialTick, s.yo, s.y) - origin.getY());
                out[i++] = (float) (Mth.lerp(partialTick, s.zo, s.z) - origin.getZ());
                // This value is used as the half-extent of the billboard, so at scale 1 the quad
                // is 0.2 blocks wide.
                out[i++] = 0.1f * s.scale;
                // The packed colour's bits are stored in a float slot; submitSparks recovers them
                // with floatToRawIntBits.
                out[i++] = Float.intBitsToFloat(argb(s.alpha, s.red, s.green, s.blue));
                // Each atlas cell spans 1/8 of the texture, so texX 3 gives u = 0.375, the cell's
                // left edge.
                out[i++] = s.texX * (1f / 8f);
                out[i++] = s.texY * (1f / 8f);
            }
            return out;
        }
    }

    /**
     * Camera-facing billboard particles from the 8x8 atlas, drawn emissive.
     * Each entry is seven floats - origin-relative centre, size, packed ARGB
     * and the UV of the atlas cell's corner.
     */
    public static void submitSparks(
            PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, float[] sparks) {
        // A null or empty array submits nothing at all.
        if (sparks == null || sparks.length == 0) {
            return;
        }
        // The quad corners are rotated by the camera's orientation, which makes each quad face the
        // camera.
        Quaternionf spin = new Quaternionf(camera.orientation);
        collector.submitCustomGeometry(pose, DERenderTypes.emissive(PARTICLE_SHEET), (matrixPose, buffer) -> {
            Vector3f c0 = new Vector3f();
            Vector3f c1 = new Vector3f();
            Vector3f c2 = new Vector3f();
            Vector3f c3 = new Vector3f();
            // The bound i + 6 < length means a trailing partial entry of fewer than seven floats
            // is ignored.
            for (int i = 0; i + 6 < sparks.length; i += 7) {
                float px = sparks[i];
                float py = sparks[i + 1];
                float pz = sparks[i + 2];
                float size = sparks[i + 3];
                int colour = Float.floatToRawIntBits(sparks[i + 4]);
                float u0 = sparks[i + 5];
                float v0 = sparks[i + 6];
                // 0.125 is one atlas cell, so u1 and v1 form the cell's far corner.
                float u1 = u0 + 0.125f;
                float v1 = v0 + 0.125f;
                c0.set(-size, -size, 0).rotate(spin);
                c1.set(-size, size, 0).rotate(spin);
                c2.set(size, size, 0).rotate(spin);
                c3.set(size, -size, 0).rotate(spin);
                // Corners on the negative local x side take u1 and those on the positive side take
                // u0, while lower corners take v1. The normal is a fixed +z in pose space for
                // every spark.
                vertex(matrixPose, buffer, px + c0.x, py + c0.y, pz + c0.z, u1, v1, colour, 0, 0, 1);
                vertex(matrixPose, buffer, px + c1.x, py + c1.y, pz + c1.z, u1, v0, colour, 0, 0, 1);
                vertex(matrixPose, buffer, px + c2.x, py + c2.y, pz + c2.z, u0, v0, colour, 0, 0, 1);
                vertex(matrixPose, buffer, px + c3.x, py + c3.y, pz + c3.z, u0, v1, colour, 0, 0, 1);
            }
        });
    }

    // -- Orbs --

    /**
     * A textured unit icosahedron scaled to {@code radius}, spun about the
     * vertical axis and drawn emissive in the given colour.
     */
    public static void submitOrb(
            PoseStack pose,
            SubmitNodeCollector collector,
            Identifier texture,
            double x,
            double y,
            double z,
            float radius,
            float spinDegrees,
            int colour) {
        // A non-positive radius or a colour whose alpha byte is 0 draws nothing.
        if (radius <= 0 || (colour >>> 24) == 0) {
            return;
        }
        // pushPose and popPose bracket the translate, rotate and scale steps, so the caller's pose
        // stack is restored after submission.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(spinDegrees));
        // The uniform scale turns the unit mesh into a sphere-like solid of the given radius.
        pose.scale(radius, radius, radius);
        collector.submitCustomGeometry(pose, DERenderTypes.emissive(texture), (matrixPose, buffer) -> {
            // Each triangle goes out as a quad whose last vertex repeats the third.
            for (int i = 0; i < ICOSAHEDRON.length; i += 3) {
                float[] a = ICOSAHEDRON[i];
                float[] b = ICOSAHEDRON[i + 1];
                float[] c = ICOSAHEDRON[i + 2];
                // On a unit sphere the position is also the outward normal, so the same three
                // values are passed twice.
                vertex(matrixPose, buffer, a[0], a[1], a[2], a[3], a[4], colour, a[0], a[1], a[2]);
                vertex(matrixPose, buffer, b[0], b[1], b[2], b[3], b[4], colour, b[0], b[1], b[2]);
                vertex(matrixPose, buffer, c[0], c[1], c[2], c[3], c[4], colour, c[0], c[1], c[2]);
                vertex(matrixPose, buffer, c[0], c[1], c[2], c[3], c[4], colour, c[0], c[1], c[2]);
            }
        });
        pose.popPose();
    }

    // -- Unit-sphere mesh --

    /**
     * A unit icosahedron as consecutive triangles: per vertex the normalised
     * position (which doubles as the normal) and an equirectangular UV.
     */
    private static final float[][] ICOSAHEDRON = buildIcosahedron();

    /**
     * The twelve vertices are cyclic permutations of (0, ±1, ±t), with t the golden ratio, and the
     * twenty faces yield 60 entries. Each vertex is pushed out to unit length, which is about
     * 1.902 before scaling.
     */
    private static float[][] buildIcosahedron() {
        float t = (float) ((1 + Math.sqrt(5)) / 2);
        float[][] v = {
            {-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0},
            {0, -1, t}, {0, 1, t}, {0, -1, -t}, {0, 1, -t},
            {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}
        };
        int[][] faces = {
            {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
            {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
            {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
            {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
        };
        float[][] tris = new float[faces.length * 3][];
        int n = 0;
        for (int[] face : faces) {
            for (int index : face) {
                float[] p = v[index];
                float length = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
                float nx = p[0] / length;
                float ny = p[1] / length;
                float nz = p[2] / length;
                // atan2 over [-π, π] maps u into 0..1. asin maps y = 1 to v = 0 and y = -1 to v =
                // 1.
                float u = (float) (0.5 + Math.atan2(nz, nx) / (2 * Math.PI));
                float w = (float) (0.5 - Math.asin(ny) / Math.PI);
                tris[n++] = new float[] {nx, ny, nz, u, w};
            }
        }
        return tris;
    }

    /**
     * This works out to 0x51669EF2: a mostly translucent blue shared by every bolt vertex.
     */
    private static final int BOLT_COLOUR = argb(0.32f, 0.4f, 0.62f, 0.95f);

    // -- Bolt prism geometry --

    public static void submitBolt(
            PoseStack pose,
            SubmitNodeCollector collector,
            Vec3 from,
            Vec3 to,
            double scale,
            double maxDeflection,
            int maxSegments,
            long seed,
            boolean corona) {
        // Coincident endpoints, or fewer than 2 allowed segments, draw nothing.
        double length = from.distanceTo(to);
        if (length <= 0 || maxSegments < 2) {
            return;
        }
        // Seeding the generator makes the same arguments replay the same draws and hence the same
        // bolt shape. Adding or reordering random calls below changes every bolt.
        Random random = new Random(seed);
        Vec3 direction = to.subtract(from).scale(1 / length);
        // This is floor(log2(maxSegments)) with a minimum of 1, and each displacement level
        // doubles the segment count. For example, maxSegments 12 gives 31 - 28 = 3 levels, so 8
        // segments on 9 points, never more than maxSegments.
        int depth = Math.max(1, 31 - Integer.numberOfLeadingZeros(maxSegments));
        List<Vec3> trunk = displace(from, to, depth, maxDeflection, perpendiculars(direction), random);
        List<Vec3[]> segments = new ArrayList<>();
        List<Float> widths = new ArrayList<>();
        // The trunk radius is 0.6 to 1.0 times scale.
        float thickness = (float) (scale * (0.6 + 0.4 * random.nextDouble()));
        addPath(trunk, thickness, segments, widths);
        // Branching needs at least one interior trunk point to start from.
        if (corona && trunk.size() > 2) {
            int branches = 2 + random.nextInt(3);
            Vec3[] basis = perpendiculars(direction);
            for (int b = 0; b < branches; b++) {
                // The start index is 1..size-2, so a branch never begins at either endpoint.
                Vec3 origin = trunk.get(1 + random.nextInt(trunk.size() - 2));
                // Gaussian sideways offsets added to the bolt direction keep branches leaning
                // forward, not backward.
                Vec3 sideways = direction.add(basis[0].scale(random.nextGaussian() * 0.8))
                        .add(basis[1].scale(random.nextGaussian() * 0.8))
                        .normalize();
                // Each branch is 20% to 45% of the trunk length.
                Vec3 stop = origin.add(sideways.scale(length * (0.2 + 0.25 * random.nextDouble())));
                List<Vec3> branch =
                        displace(origin, stop, Math.max(1, depth - 2), maxDeflection * 0.5, perpendiculars(sideways), random);
                addPath(branch, thickness * 0.45f, segments, widths);
            }
        }
        // segments and widths are parallel lists: index i of widths is the radius for segment i.
        collector.submitCustomGeometry(pose, DERenderTypes.additiveColor(), (matrixPose, buffer) -> {
            for (int i = 0; i < segments.size(); i++) {
                prism(matrixPose, buffer, segments.get(i)[0], segments.get(i)[1], widths.get(i));
            }
        });
    }

    /** Midpoint-displaces a chord into a jagged polyline. */
    private static List<Vec3> displace(Vec3 a, Vec3 b, int depth, double deflection, Vec3[] axes, Random random) {
        // Each level inserts a displaced midpoint into every segment and then halves the
        // amplitude, so depth 2 goes from 2 to 3 to 5 points, while the two endpoints stay fixed.
        // Each offset along the two axes is uniform in ±amplitude/2.
        List<Vec3> points = new ArrayList<>(List.of(a, b));
        double amplitude = deflection;
        for (int level = 0; level < depth; level++) {
            List<Vec3> next = new ArrayList<>(points.size() * 2);
            for (int i = 0; i < points.size() - 1; i++) {
                Vec3 p = points.get(i);
                Vec3 q = points.get(i + 1);
                next.add(p);
                Vec3 mid = p.add(q).scale(0.5)
                        .add(axes[0].scale((random.nextDouble() - 0.5) * amplitude))
                        .add(axes[1].scale((random.nextDouble() - 0.5) * amplitude));
                next.add(mid);
            }
            next.add(points.getLast());
            points = next;
            amplitude *= 0.5;
        }
        return points;
    }

    /**
     * The radius tapers linearly to half along the path. For four segments the factors are 1,
     * about 0.833, about 0.667 and 0.5, and a single segment keeps the full radius.
     */
    private static void addPath(List<Vec3> path, float radius, List<Vec3[]> segments, List<Float> widths) {
        int last = path.size() - 1;
        for (int i = 0; i < last; i++) {
            segments.add(new Vec3[] {path.get(i), path.get(i + 1)});
            widths.add(radius * (1f - 0.5f * i / Math.max(1, last - 1)));
        }
    }

    private static Vec3[] perpendiculars(Vec3 direction) {
        // A helper axis that is not near-parallel to the direction keeps the cross product from
        // collapsing. For a unit direction, the two results are unit vectors at right angles to it
        // and to each other.
        Vec3 seed = Math.abs(direction.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 a = direction.cross(seed).normalize();
        Vec3 b = direction.cross(a).normalize();
        return new Vec3[] {a, b};
    }

    /** A triangular prism between two points, each side drawn with both windings. */
    private static void prism(PoseStack.Pose pose, VertexConsumer buffer, Vec3 from, Vec3 to, float radius) {
        Vec3 axis = to.subtract(from);
        // Near-zero segments are skipped before perpendiculars would normalise a near-zero axis.
        if (axis.lengthSqr() < 1e-8) {
            return;
        }
        Vec3[] basis = perpendiculars(axis.normalize());
        Vec3 u = basis[0];
        Vec3 v = basis[1];
        Vec3[] corners = new Vec3[3];
        for (int c = 0; c < 3; c++) {
            // The three corners sit at 0°, 120° and 240° around the axis, each at distance radius.
            double angle = c * (Math.PI * 2) / 3;
            corners[c] = u.scale(Math.sin(angle) * radius).add(v.scale(Math.cos(angle) * radius));
        }
        for (int c = 0; c < 3; c++) {
            Vec3 c1 = corners[c];
            Vec3 c2 = corners[(c + 1) % 3];
            Vec3 l1 = from.add(c1);
            Vec3 l2 = from.add(c2);
            Vec3 r1 = to.add(c1);
            Vec3 r2 = to.add(c2);
            // Three sides with two windings each give six quads, or 24 vertices, per segment.
            line(pose, buffer, l1, r1, r2, l2);
            line(pose, buffer, l2, r2, r1, l1);
        }
    }

    /**
     * Only position and colour are written, and the four vertices form one quad.
     */
    private static void line(PoseStack.Pose pose, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        buffer.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setColor(BOLT_COLOUR);
        buffer.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setColor(BOLT_COLOUR);
        buffer.addVertex(pose, (float) c.x, (float) c.y, (float) c.z).setColor(BOLT_COLOUR);
        buffer.addVertex(pose, (float) d.x, (float) d.y, (float) d.z).setColor(BOLT_COLOUR);
    }

    /**
     * Writes one fully lit textured vertex with no overlay tint; the normal is transformed by the
     * pose.
     */
    static void vertex(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            float x,
            float y,
            float z,
            float u,
            float v,
            int colour,
            float nx,
            float ny,
            float nz) {
        buffer
                .addVertex(pose, x, y, z)
                .setColor(colour)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }
}

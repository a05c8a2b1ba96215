package net.calvolor.draconicnext.common.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The untextured geometry of the fusion crafting animation, written as position-colour quads for
 * {@link FusionShaders#CRYSTAL_TYPE} (the orbs and the completion burst) and {@link FusionShaders#ARC_TYPE}
 * (the additive arcs). Every position is block-local, as is the {@code eye} each shape turns towards.
 */
final class FusionCrystals {
    private FusionCrystals() {}

    /** A unit sphere of flat facets: an icosahedron split once, 80 triangles, three corners each. */
    private static final float[][][] FACETS = facets();

    private static final int WHITE = 0xFFFFFF;
    /** What a fully darkened orb turns to, and the red of its late glow. */
    private static final int DEEP = 0x07040E, RED = 0xFF2A30;

    // Orbs

    /**
     * A faceted energy orb: a bright inner core inside a shell of crystal facets, the facets facing the eye
     * only, their edges brighter than their middles.
     *
     * @param spin the turn about the orb's own axis, radians.
     * @param tilt how far that axis leans from the vertical, radians.
     * @param tint the orb's colour, {@code 0xRRGGBB}.
     * @param dark 0..1, how far the orb has dimmed towards black.
     * @param red 0..1, how far its glow has turned red.
     */
    static void ball(VertexConsumer buffer, PoseStack.Pose pose, Vec3 pos, float radius, float spin, float tilt,
                     Vec3 eye, int tint, float dark, float red, float alpha) {
        if (radius <= 0.0F || alpha <= 0.0F) return;
        Quaternionf turn = new Quaternionf().rotateZ(tilt).rotateY(spin);
        int shell = mix(mix(tint, DEEP, dark * 0.85F), RED, red * 0.7F);
        // The core is whiter than the shell and dims less.
        int core = mix(mix(mix(tint, WHITE, 0.55F), DEEP, dark * 0.6F), RED, red * 0.8F);
        orb(buffer, pose, pos, radius * 0.55F, turn, eye, core, alpha * 0.9F, 0.9F, 0);
        orb(buffer, pose, pos, radius, turn, eye, shell, alpha, 0.55F, 1);
    }

    /** One layer of facets, the ones facing away from the eye left out. */
    private static void orb(VertexConsumer buffer, PoseStack.Pose pose, Vec3 centre, float radius, Quaternionf turn,
                            Vec3 eye, int rgb, float alpha, float opacity, int salt) {
        Vector3f[] corner = {new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f normal = new Vector3f();
        for (int f = 0; f < FACETS.length; f++) {
            float[][] facet = FACETS[f];
            for (int i = 0; i < 3; i++) {
                corner[i].set(facet[i][0], facet[i][1], facet[i][2]).rotate(turn).mul(radius)
                        .add((float) centre.x, (float) centre.y, (float) centre.z);
            }
            float cx = (corner[0].x + corner[1].x + corner[2].x) / 3.0F;
            float cy = (corner[0].y + corner[1].y + corner[2].y) / 3.0F;
            float cz = (corner[0].z + corner[1].z + corner[2].z) / 3.0F;
            // The orb is convex, so a facet faces out along its middle.
            normal.set(cx - (float) centre.x, cy - (float) centre.y, cz - (float) centre.z).normalize();
            Vector3f view = new Vector3f((float) eye.x - cx, (float) eye.y - cy, (float) eye.z - cz).normalize();
            float facing = normal.dot(view);
            if (facing <= 0.0F) continue;
            // Rim facets read brighter and more solid; each facet glints a little differently.
            float rim = 1.0F - facing;
            float glint = 0.85F + 0.3F * hash(f * 31 + salt);
            int colour = scale(mix(rgb, WHITE, rim * rim * 0.5F), (0.6F + 0.4F * rim) * glint);
            int a = Math.clamp(Math.round(255.0F * alpha * (opacity + (1.0F - opacity) * rim)), 0, 255);
            int argb = a << 24 | colour;
            for (int i = 0; i < 3; i++) {
                buffer.addVertex(pose, corner[i].x, corner[i].y, corner[i].z).setColor(argb);
            }
            // Triangles go out as quads whose last corner repeats the third.
            buffer.addVertex(pose, corner[2].x, corner[2].y, corner[2].z).setColor(argb);
        }
    }

    // Completion burst

    /**
     * The burst as a craft completes: seeded spikes of light shooting out from the centre, white at the root
     * and fading to cyan at their tips, around a small white-hot core.
     *
     * @param spin the turn of the whole burst about the vertical, radians.
     * @param seed picks the spikes; it changes every few ticks, so the burst flickers.
     */
    static void burst(VertexConsumer buffer, PoseStack.Pose pose, Vec3 centre, float radius, float spin, Vec3 eye,
                      long seed, float alpha) {
        if (radius <= 0.0F || alpha <= 0.0F) return;
        Random random = new Random(seed);
        Quaternionf turn = new Quaternionf().rotateY(spin);
        Vector3f root = new Vector3f((float) centre.x, (float) centre.y, (float) centre.z);
        int spikes = 14 + random.nextInt(8);
        int rootColour = Math.round(255.0F * alpha) << 24 | WHITE;
        int tipColour = FusionCraftingEffects.ARC_GLOW;
        for (int i = 0; i < spikes; i++) {
            Vector3f direction = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(),
                    (float) random.nextGaussian());
            if (direction.lengthSquared() < 1.0E-6F) continue;
            direction.normalize().rotate(turn);
            float length = radius * (0.55F + 0.6F * random.nextFloat());
            float base = radius * (0.05F + 0.06F * random.nextFloat());
            Vector3f tip = new Vector3f(direction).mul(length).add(root);
            Vector3f side = sideways(root, tip, eye).mul(base);
            buffer.addVertex(pose, root.x - side.x, root.y - side.y, root.z - side.z).setColor(rootColour);
            buffer.addVertex(pose, root.x + side.x, root.y + side.y, root.z + side.z).setColor(rootColour);
            buffer.addVertex(pose, tip.x, tip.y, tip.z).setColor(tipColour);
            buffer.addVertex(pose, tip.x, tip.y, tip.z).setColor(tipColour);
        }
        orb(buffer, pose, centre, radius * 0.18F, turn, eye, WHITE, alpha, 0.8F, 2);
    }

    // Arcs

    /**
     * A jagged lightning arc: a seeded, midpoint-displaced line between two points, drawn as a wide faint glow
     * with a thin bright core, both turned to face the eye and thinning towards the ends.
     *
     * @param width the core's half width in blocks; the glow is three times wider.
     * @param jag how far the line strays, as a fraction of its length.
     * @param rgb the glow's colour.
     */
    static void arc(VertexConsumer buffer, PoseStack.Pose pose, Vec3 from, Vec3 to, Vec3 eye, long seed, float width,
                    float jag, float alpha, int rgb) {
        double length = from.distanceTo(to);
        if (length < 1.0E-3 || alpha <= 0.0F) return;
        List<Vector3f> points = jagged(from, to, length, seed, jag);
        int glow = Math.clamp(Math.round(255.0F * alpha * 0.35F), 0, 255) << 24 | rgb;
        int core = Math.clamp(Math.round(255.0F * alpha), 0, 255) << 24 | mix(rgb, WHITE, 0.65F);
        ribbon(buffer, pose, points, eye, width * 3.0F, glow);
        ribbon(buffer, pose, points, eye, width, core);
    }

    /** The arc's corners: the straight line, its middles pushed aside at ever smaller scales. */
    private static List<Vector3f> jagged(Vec3 from, Vec3 to, double length, long seed, float jag) {
        Random random = new Random(seed);
        Vector3f start = new Vector3f((float) from.x, (float) from.y, (float) from.z);
        Vector3f end = new Vector3f((float) to.x, (float) to.y, (float) to.z);
        Vector3f line = new Vector3f(end).sub(start).normalize();
        Vector3f across = new Vector3f(line).cross(Math.abs(line.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f over = new Vector3f(line).cross(across).normalize();
        // About one corner per ten centimetres, at least four segments and at most 32.
        int depth = Math.clamp(32 - Integer.numberOfLeadingZeros(Math.max(1, (int) (length / 0.1))), 2, 5);
        List<Vector3f> points = new ArrayList<>(List.of(start, end));
        float amplitude = (float) (jag * length);
        for (int level = 0; level < depth; level++) {
            List<Vector3f> next = new ArrayList<>(points.size() * 2);
            for (int i = 0; i < points.size() - 1; i++) {
                Vector3f a = points.get(i), b = points.get(i + 1);
                next.add(a);
                float sideways = (random.nextFloat() - 0.5F) * amplitude, upwards = (random.nextFloat() - 0.5F) * amplitude;
                next.add(new Vector3f(a).add(b).mul(0.5F)
                        .add(across.x * sideways + over.x * upwards, across.y * sideways + over.y * upwards,
                                across.z * sideways + over.z * upwards));
            }
            next.add(points.getLast());
            points = next;
            amplitude *= 0.5F;
        }
        return points;
    }

    /** A strip through {@code points}, facing the eye, full width in the middle and narrowing to the ends. */
    private static void ribbon(VertexConsumer buffer, PoseStack.Pose pose, List<Vector3f> points, Vec3 eye, float width, int argb) {
        int count = points.size();
        Vector3f[] left = new Vector3f[count], right = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            Vector3f before = points.get(Math.max(0, i - 1)), after = points.get(Math.min(count - 1, i + 1));
            float t = i / (float) (count - 1);
            float half = width * (0.35F + 0.65F * (float) Math.sin(Math.PI * t));
            Vector3f side = sideways(before, after, eye).mul(half);
            left[i] = new Vector3f(points.get(i)).sub(side);
            right[i] = new Vector3f(points.get(i)).add(side);
        }
        for (int i = 0; i < count - 1; i++) {
            buffer.addVertex(pose, left[i].x, left[i].y, left[i].z).setColor(argb);
            buffer.addVertex(pose, right[i].x, right[i].y, right[i].z).setColor(argb);
            buffer.addVertex(pose, right[i + 1].x, right[i + 1].y, right[i + 1].z).setColor(argb);
            buffer.addVertex(pose, left[i + 1].x, left[i + 1].y, left[i + 1].z).setColor(argb);
        }
    }

    /** The unit direction across the line {@code a}-{@code b} as seen from the eye. */
    private static Vector3f sideways(Vector3f a, Vector3f b, Vec3 eye) {
        Vector3f line = new Vector3f(b).sub(a);
        Vector3f toEye = new Vector3f((float) eye.x - (a.x + b.x) * 0.5F, (float) eye.y - (a.y + b.y) * 0.5F,
                (float) eye.z - (a.z + b.z) * 0.5F);
        Vector3f side = line.cross(toEye);
        return side.lengthSquared() < 1.0E-12F ? new Vector3f(0, 1, 0) : side.normalize();
    }

    // Colour

    private static int mix(int from, int to, float t) {
        t = Math.clamp(t, 0.0F, 1.0F);
        int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return r << 16 | g << 8 | b;
    }

    private static int scale(int rgb, float factor) {
        int r = Math.clamp(Math.round((rgb >> 16 & 255) * factor), 0, 255);
        int g = Math.clamp(Math.round((rgb >> 8 & 255) * factor), 0, 255);
        int b = Math.clamp(Math.round((rgb & 255) * factor), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /** A stable 0..1 value for an index. */
    private static float hash(int index) {
        int h = index * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535.0F;
    }

    // Mesh

    private static float[][][] facets() {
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
        float[][][] out = new float[faces.length * 4][][];
        int n = 0;
        for (int[] face : faces) {
            float[] a = unit(v[face[0]]), b = unit(v[face[1]]), c = unit(v[face[2]]);
            float[] ab = unit(mid(a, b)), bc = unit(mid(b, c)), ca = unit(mid(c, a));
            out[n++] = new float[][]{a, ab, ca};
            out[n++] = new float[][]{ab, b, bc};
            out[n++] = new float[][]{ca, bc, c};
            out[n++] = new float[][]{ab, bc, ca};
        }
        return out;
    }

    private static float[] mid(float[] a, float[] b) {
        return new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2};
    }

    private static float[] unit(float[] p) {
        float length = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        return new float[]{p[0] / length, p[1] / length, p[2] / length};
    }
}

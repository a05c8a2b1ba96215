package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shared pieces of the energy renderers (crystals, core, pylon, large stabilizers): their textures, the
 * crystal tier palette, the render types, and the vertex emitters for OBJ meshes, camera-facing sprites and
 * link beams.
 *
 * <p>Every vertex carries colour, UV, overlay, light and normal, so the same emitters feed the mod's glow
 * pipeline (block format) as well as the entity render types; a format without one of them drops it.
 */
public final class EnergyFx {
    private EnergyFx() {}

    /** Full brightness in packed light coordinates. */
    public static final int FULL_BRIGHT = DEEffects.FULL_BRIGHT;

    /** The texture of the crystal's base and of the unshaded crystal's overlay shell. */
    public static final Identifier CRYSTAL_BASE = texture("models/crystal_base");
    /** A soft round glow, white, fading to nothing at its edge. */
    public static final Identifier SOFT_GLOW = texture("particle/soft_glow");
    /** The mod's 8x8 particle sheet: a round dot at cell (0, 0), animated sparks along row 1. */
    public static final Identifier PARTICLE_SHEET = DEEffects.PARTICLE_SHEET;
    /** The link beam texture of each crystal tier; tier 0's also carries the binder's receiver links. */
    public static final Identifier[] BEAM = {
            texture("particle/beam_basic"),
            texture("particle/beam_wyvern"),
            texture("particle/beam_draconic"),
            texture("particle/beam_chaotic")
    };

    /** The effect colour of each crystal tier: basic cyan, wyvern violet, draconic orange, chaotic red. */
    public static final float[] FX_R = {0.0F, 0.55F, 1.0F, 0.9F};
    public static final float[] FX_G = {0.78F, 0.15F, 0.55F, 0.05F};
    public static final float[] FX_B = {1.0F, 1.0F, 0.05F, 0.15F};

    /** One of the mod's textures: {@code draconicnext:textures/<path>.png}. */
    public static Identifier texture(String path) {
        return DraconicNext.id("textures/" + path + ".png");
    }

    /** Packs 0..1 channels into ARGB. */
    public static int argb(float a, float r, float g, float b) {
        return DEEffects.argb(a, r, g, b);
    }

    /**
     * Packed light coordinates with the same level for block and sky light, so the brightness does not follow
     * the time of day.
     *
     * @param level 0..240 (240 is full brightness).
     */
    public static int light(float level) {
        int coordinate = Math.clamp(Math.round(level), 0, 240);
        return coordinate << 16 | coordinate;
    }

    /** The mod's additive glow pipeline with {@code texture}. */
    public static RenderType glow(Identifier texture) {
        return DERenderTypes.glow(texture);
    }

    /** An opaque textured entity type; drawn with {@link #FULL_BRIGHT} it is unaffected by the world's light. */
    public static RenderType opaque(Identifier texture) {
        return RenderTypes.entitySolid(texture);
    }

    /**
     * Emits an OBJ mesh, every vertex in one colour and light.
     *
     * @param uOffset added to every U, for a scrolling texture.
     * @param vOffset added to every V.
     * @param shaded whether the mesh keeps its own normals, so the entity lighting shades it; otherwise every
     *     normal points up and the mesh is lit evenly all round.
     */
    public static void mesh(PoseStack.Pose pose, VertexConsumer buffer, List<ObjModel.Quad> quads,
                            float uOffset, float vOffset, int argb, int light, boolean shaded) {
        for (ObjModel.Quad quad : quads) {
            meshVertex(pose, buffer, quad.a(), uOffset, vOffset, argb, light, shaded);
            meshVertex(pose, buffer, quad.b(), uOffset, vOffset, argb, light, shaded);
            meshVertex(pose, buffer, quad.c(), uOffset, vOffset, argb, light, shaded);
            meshVertex(pose, buffer, quad.d(), uOffset, vOffset, argb, light, shaded);
        }
    }

    private static void meshVertex(PoseStack.Pose pose, VertexConsumer buffer, ObjModel.Vertex v,
                                   float uOffset, float vOffset, int argb, int light, boolean shaded) {
        vertex(pose, buffer, v.x(), v.y(), v.z(), v.u() + uOffset, v.v() + vOffset, argb, light,
                shaded ? v.nx() : 0.0F, shaded ? v.ny() : 1.0F, shaded ? v.nz() : 0.0F);
    }

    /** One vertex with every attribute set. */
    public static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
                              float u, float v, int argb, int light, float nx, float ny, float nz) {
        buffer.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * A full-bright square facing the camera, centred on ({@code x}, {@code y}, {@code z}).
     *
     * @param cameraRotation the camera's orientation, which turns the square to face it.
     * @param half half the square's side.
     */
    public static void billboard(PoseStack.Pose pose, VertexConsumer buffer, Quaternionf cameraRotation,
                                 float x, float y, float z, float half,
                                 float u0, float v0, float u1, float v1, int argb) {
        Vector3f corner = new Vector3f();
        Vector3f normal = new Vector3f(0.0F, 0.0F, 1.0F).rotate(cameraRotation);
        float[][] corners = {{-half, -half, u1, v1}, {-half, half, u1, v0}, {half, half, u0, v0}, {half, -half, u0, v1}};
        for (float[] c : corners) {
            corner.set(c[0], c[1], 0.0F).rotate(cameraRotation);
            vertex(pose, buffer, x + corner.x, y + corner.y, z + corner.z, c[2], c[3], argb, FULL_BRIGHT,
                    normal.x, normal.y, normal.z);
        }
    }

    /**
     * A textured ribbon from {@code from} to {@code to}, turned about its own line to face the camera, its
     * texture running along it and scrolling with {@code time}.
     *
     * @param width how far the ribbon reaches either side of its line.
     * @param capFrom whether the ribbon narrows to a point at {@code from}, as where it meets a crystal;
     *     otherwise it ends square.
     * @param capTo the same at {@code to}.
     * @param time the clock in ticks.
     */
    public static void beam(PoseStack.Pose pose, VertexConsumer buffer, Quaternionf cameraRotation,
                            Vector3f from, Vector3f to, float width, boolean capFrom, boolean capTo,
                            float time, int argb) {
        Vector3f line = new Vector3f(to).sub(from);
        float length = line.length();
        if (length < 1.0E-4F || width <= 0.0F) {
            return;
        }
        line.div(length);
        Vector3f view = new Vector3f(0.0F, 0.0F, -1.0F).rotate(cameraRotation);
        Vector3f side = new Vector3f(line).cross(view);
        if (side.lengthSquared() < 1.0E-6F) {
            // Looking straight down the beam: any sideways direction will do.
            side.set(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        }
        side.normalize();

        // Ends taper over at most a third of the beam each.
        float cap = Math.min(width * 2.0F, length / 3.0F);
        float[] at = {0.0F, capFrom ? cap : 0.0F, capTo ? length - cap : length, length};
        float[] reach = {capFrom ? 0.0F : width, width, width, capTo ? 0.0F : width};
        // The texture scrolls along the beam, one repeat per block.
        float scroll = time * 0.05F;
        for (int k = 0; k < 3; k++) {
            if (at[k + 1] - at[k] < 1.0E-4F) {
                continue;
            }
            ribbonVertex(pose, buffer, from, line, side, view, at[k], -reach[k], 0.0F, at[k] - scroll, argb);
            ribbonVertex(pose, buffer, from, line, side, view, at[k], reach[k], 1.0F, at[k] - scroll, argb);
            ribbonVertex(pose, buffer, from, line, side, view, at[k + 1], reach[k + 1], 1.0F, at[k + 1] - scroll, argb);
            ribbonVertex(pose, buffer, from, line, side, view, at[k + 1], -reach[k + 1], 0.0F, at[k + 1] - scroll, argb);
        }
    }

    private static void ribbonVertex(PoseStack.Pose pose, VertexConsumer buffer, Vector3f from, Vector3f line,
                                     Vector3f side, Vector3f view, float along, float across, float u, float v, int argb) {
        vertex(pose, buffer,
                from.x + line.x * along + side.x * across,
                from.y + line.y * along + side.y * across,
                from.z + line.z * along + side.z * across,
                u, v, argb, FULL_BRIGHT, -view.x, -view.y, -view.z);
    }
}

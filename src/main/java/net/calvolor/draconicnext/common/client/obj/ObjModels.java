package net.calvolor.draconicnext.common.client.obj;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Loads and caches {@link ObjModel}s, and emits their quads into a submitted batch at render time.
 */
public final class ObjModels {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Failed loads are cached as EMPTY too, and stay that way until clear().
     */
    private static final Map<Identifier, ObjModel> CACHE = new ConcurrentHashMap<>();

    private ObjModels() {
    }

    /** The model at {@code location}, parsed once and cached. Returns {@link ObjModel#EMPTY} if it can't be read. */
    public static ObjModel get(Identifier location) {
        // The cache is keyed by location alone and always parses with the V flip.
        return CACHE.computeIfAbsent(location, id -> load(Minecraft.getInstance().getResourceManager(), id));
    }

    /** Drop all cached models, forcing a re-parse on next {@link #get}. */
    public static void clear() {
        // This only affects get. Uncached load calls re-read regardless.
        CACHE.clear();
    }

    /** Parse an OBJ from an explicit resource manager, without caching. */
    public static ObjModel load(ResourceManager resources, Identifier location) {
        return load(resources, location, true);
    }

    /** Parse with an explicit UV flip, without caching. */
    public static ObjModel load(ResourceManager resources, Identifier location, boolean flipV) {
        Optional<Resource> resource = resources.getResource(location);
        // A missing file is logged and not thrown, so callers always receive a model.
        if (resource.isEmpty()) {
            LOGGER.warn("Missing OBJ model {}", location);
            return ObjModel.EMPTY;
        }
        try (BufferedReader reader = resource.get().openAsReader()) {
            return ObjModel.parse(reader, flipV);
        } catch (Exception e) {
            LOGGER.error("Could not load OBJ model {}", location, e);
            return ObjModel.EMPTY;
        }
    }

    /** Parse with no cache, using the active client resources. */
    public static ObjModel load(Identifier location) {
        return load(Minecraft.getInstance().getResourceManager(), location);
    }

    /** Parse with no cache and an explicit UV flip, using the active client resources. */
    public static ObjModel load(Identifier location, boolean flipV) {
        return load(Minecraft.getInstance().getResourceManager(), location, flipV);
    }

    /**
     * Submit a quad list into a batch as one custom-geometry call. Nothing is submitted for an empty list.
     *
     * @param colour an ARGB tint (e.g. {@code 0xFFFFFFFF} for untinted)
     */
    public static void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, List<ObjModel.Quad> quads,
                              RenderType renderType, int packedLight, int packedOverlay, int colour) {
        // No geometry call is made for an empty list, which covers every EMPTY model.
        if (quads.isEmpty()) return;
        // emit runs inside the callback, so the quads, light, overlay and colour are captured
        // here.
        nodeCollector.submitCustomGeometry(poseStack, renderType, (pose, buffer) ->
                emit(pose, buffer, quads, packedLight, packedOverlay, colour));
    }

    /** Submit an entire model (all groups). */
    public static void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, ObjModel model,
                              RenderType renderType, int packedLight, int packedOverlay, int colour) {
        submit(poseStack, nodeCollector, model.quads(), renderType, packedLight, packedOverlay, colour);
    }

    /** Emit quads into an already-open buffer. */
    public static void emit(PoseStack.Pose pose, VertexConsumer buffer, List<ObjModel.Quad> quads,
                            int packedLight, int packedOverlay, int colour) {
        for (ObjModel.Quad q : quads) {
            // Each quad always writes exactly four vertices. Triangles write c twice, giving a
            // zero-area fourth corner.
            vertex(pose, buffer, q.a(), packedLight, packedOverlay, colour);
            vertex(pose, buffer, q.b(), packedLight, packedOverlay, colour);
            vertex(pose, buffer, q.c(), packedLight, packedOverlay, colour);
            vertex(pose, buffer, q.d(), packedLight, packedOverlay, colour);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, ObjModel.Vertex v,
                               int packedLight, int packedOverlay, int colour) {
        // setNormal takes the pose, so normals follow the same rotation as positions.
        buffer.addVertex(pose, v.x(), v.y(), v.z())
                .setColor(colour)
                .setUv(v.u(), v.v())
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, v.nx(), v.ny(), v.nz());
    }
}

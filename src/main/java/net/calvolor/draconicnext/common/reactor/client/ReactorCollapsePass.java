/*
 * Adds a full-screen post-process pass to the frame graph while the reactor collapse is active and
 * shaders are enabled. addToFrame calls prepare straight away to pack camera and effect values
 * into a Frame. It adds nothing when neither the sky nor the lens has anything to draw. When the
 * graph runs the pass, execute copies the main colour into an internal scene target and writes the
 * Frame into a ring-buffered uniform block. It then draws one triangle over the main target,
 * reading that copy and the main depth. The static ring buffer is created on the first execute and
 * rotated after each draw.
 */
package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.SamplerCache;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** Post-process pass for the reactor collapse: a gravitational lens around the reactor and the
 *  sky effects, drawn over a copy of the main frame. */
public final class ReactorCollapsePass {

    /** std140: the inverse view-projection matrix, then seven vec4s of effect values. */
    private static final int UBO_SIZE = 16 * 4 + 7 * 16;
    /**
     * Transparent black clear colour for the internal scene target.
     */
    private static final Vector4f CLEAR = new Vector4f(0, 0, 0, 0);

    /**
     * Created lazily in execute and shared across frames; rotate is called after each use, so the
     * next frame maps a different buffer.
     */
    @Nullable
    private static MappableRingBuffer ubo;

    private ReactorCollapsePass() {}

    /**
     * Built once per frame in addToFrame and captured by the pass lambda; values holds 28 floats,
     * uploaded after the matrix as seven vec4s.
     */
    private record Frame(Matrix4f invViewProj, float[] values) {}

    public static void addToFrame(FrameGraphBuilder graph, LevelTargetBundle targets) {
        // The cheap checks and prepare run before graph.addPass, so an idle frame adds no pass and
        // allocates no target.
        if (!ReactorCollapse.active() || !ShaderSettings.useShaders()) return;

        Frame frame = prepare(DEShaders.partialTick());
        if (frame == null) return;

        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // execute copies the colour texture and samples the depth texture, so both must exist.
        if (main.getColorTexture() == null || main.getDepthTexture() == null) return;

        FramePass pass = graph.addPass("draconicnext_reactor_collapse");
        // targets.main is replaced by the handle returned from readsAndWrites, so later passes
        // depend on this pass's write.
        targets.main = pass.readsAndWrites(targets.main);
        ResourceHandle<RenderTarget> mainHandle = targets.main;
        // The scene target matches main in size and colour format, so the full-size copy in
        // execute fits.
        ResourceHandle<RenderTarget> scene = pass.createsInternal("draconicnext_collapse_scene",
                new RenderTargetDescriptor(main.width, main.height, false, CLEAR, main.getColorTexture().getFormat()));

        // The handles are only resolved with get() when the pass runs, not when it is added.
        pass.executes(() -> execute(mainHandle.get(), scene.get(), frame));
    }

    /**
     * Returns null when no sky term passes its threshold and there is no lens. v layout: 0-7 lens
     * screen data, 8-19, 22 and 25 sky, 20 time, 21 aspect, 23 depth-range flag, 24 lens world
     * radius; 26-27 stay zero to fill the last vec4.
     */
    @Nullable
    private static Frame prepare(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 eye = camera.position();
        ReactorCollapse.Sky sky = ReactorCollapse.sky(partialTick);
        ReactorCollapse.Lens lens = ReactorCollapse.lens(eye, partialTick);
        // Sky terms under 0.002 count as off; shell only needs to be above zero.
        boolean skyActive = sky != null && (sky.glitch() > 0.002F || sky.flash() > 0.002F
                || sky.glow() > 0.002F || sky.point() > 0.002F || sky.shell() > 0.0F);
        if (!skyActive && lens == null) return null;

        Matrix4f viewProj = camera.getViewRotationProjectionMatrix(new Matrix4f());
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        // Math.max guards against a zero-height target.
        float aspect = (float) main.width / Math.max(1, main.height);
        float[] v = new float[28];

        if (lens != null) {
            Vec3 rel = lens.centre().subtract(eye);
            // The centre is made eye-relative before projection; clip.w is positive only for
            // points in front of the camera.
            Vector4f clip = viewProj.transform(new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1.0F));
            // With w at or below 0.05 (behind or nearly at the eye) slots 0-7 and 24 stay zero, so
            // the lens strength reaches the shader as 0.
            if (clip.w > 0.05F) {
                Vector3fc up = camera.upVector();
                // Perspective divide to normalised device coordinates, where the screen spans -1
                // to 1.
                float cx = clip.x / clip.w;
                float cy = clip.y / clip.w;
                v[0] = cx;
                v[1] = cy;
                v[2] = screenRadius(viewProj, rel, up, lens.radius(), cx, cy, aspect);
                v[3] = (float) rel.length();
                v[4] = Math.clamp(lens.strength(), 0.0F, 1.0F);
                v[5] = Math.clamp(lens.shimmer(), 0.0F, 1.0F);
                v[6] = screenRadius(viewProj, rel, up, lens.ringRadius(), cx, cy, aspect);
                v[7] = Math.clamp(lens.ring(), 0.0F, 1.0F);
                v[24] = lens.radius();
            }
        }

        if (sky != null) {
            v[8] = sky.tint();
            v[9] = sky.glitch();
            v[10] = sky.flash();
            v[11] = sky.glow();
            v[12] = sky.dx();
            v[13] = sky.dy();
            v[14] = sky.dz();
            v[15] = sky.point();
            v[16] = sky.r();
            v[17] = sky.g();
            v[18] = sky.b();
            v[19] = sky.shell();
            v[22] = sky.gentle() ? 1.0F : 0.0F;
            v[25] = sky.weight();
        }

        v[20] = DEShaders.wrap(DEShaders.time() / 20.0D, 100.0D);
        v[21] = aspect;
        // Tells the shader whether clip depth runs 0 to 1 or -1 to 1, for use with the inverse
        // matrix.
        v[23] = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0F : 0.0F;
        // invert writes into a new matrix, leaving viewProj unchanged.
        return new Frame(viewProj.invert(new Matrix4f()), v);
    }

    /** The on-screen size of a world radius, with x scaled by the aspect ratio so the rings
     *  stay round. */
    private static float screenRadius(Matrix4f viewProj, Vec3 rel, Vector3fc up, float radius, float cx, float cy, float aspect) {
        // Projects the point one radius along the camera's up vector and measures its distance
        // from the projected centre. Example: centre at (0, 0), edge at (0.1, 0.2), aspect 2 gives
        // dx 0.2, dy 0.2, radius about 0.283.
        if (radius <= 0.0F) return 0.0F;
        Vector4f edge = viewProj.transform(new Vector4f(
                (float) rel.x + up.x() * radius,
                (float) rel.y + up.y() * radius,
                (float) rel.z + up.z() * radius, 1.0F));
        // An edge point behind the camera gets 4.0, wider than the -1 to 1 screen span.
        if (edge.w <= 0.01F) return 4.0F;
        float dx = (edge.x / edge.w - cx) * aspect;
        float dy = edge.y / edge.w - cy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static void execute(RenderTarget main, RenderTarget scene, Frame frame) {
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();

        // The copy is taken first, so the shader samples the untouched frame while writing over
        // main.
        encoder.copyTextureToTexture(main.getColorTexture(), scene.getColorTexture(),
                0, 0, 0, 0, 0, main.width, main.height);

        if (ubo == null) ubo = new MappableRingBuffer(() -> "Draconic Next reactor collapse", 130, UBO_SIZE);
        GpuBuffer buffer = ubo.currentBuffer();
        // Closing the mapped view at the end of the try block unmaps the buffer before the render
        // pass binds it.
        try (GpuBufferSlice.MappedView view = buffer.map(false, true)) {
            Std140Builder builder = Std140Builder.intoBuffer(view.data())
                    .putMat4f(frame.invViewProj());
            float[] v = frame.values();
            // Steps by 4 over 28 floats: seven vec4s, 112 bytes after the 64-byte matrix, matching
            // UBO_SIZE of 176.
            for (int i = 0; i < v.length; i += 4) builder.putVec4(v[i], v[i + 1], v[i + 2], v[i + 3]);
        }

        SamplerCache samplers = RenderSystem.getSamplerCache();
        try (RenderPass pass = encoder.createRenderPass(() -> "Draconic Next reactor collapse",
                main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(DEShaders.REACTOR_COLLAPSE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("CollapseInfo", buffer);
            pass.bindTexture("SceneSampler", scene.getColorTextureView(),
                    samplers.getClampToEdge(FilterMode.LINEAR));
            pass.bindTexture("DepthSampler", main.getDepthTextureView(),
                    samplers.getClampToEdge(FilterMode.NEAREST));
            // Three vertices and one instance, with no vertex buffer bound here.
            pass.draw(3, 1, 0, 0);
        }

        ubo.rotate();
    }
}

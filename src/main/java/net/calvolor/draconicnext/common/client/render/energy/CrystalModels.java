package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.client.shader.DEShaders;

/** The crystal OBJ meshes (full crystal, half crystal and its base) and the draws that use them. */
final class CrystalModels {
    /** Wrap period for the shader time value. */
    private static final double SHADER_PERIOD = 300.0;

    /** Render types for the body when the shader crystal is not used. */
    private static final RenderType NO_SHADER = RenderTypes.beaconBeam(
            EnergyFx.texture("models/crystal_no_shader"), false);
    private static final RenderType NO_SHADER_OVERLAY = DERenderTypes.translucentBeam(EnergyFx.CRYSTAL_BASE);
    /** Per-tier tint of the non-shader body. */
    private static final float[] TILE_R = {0.18F, 0.6F, 0.95F, 0.5F}, TILE_G = {0.55F, 0.25F, 0.6F, 0.04F},
            TILE_B = {0.85F, 0.95F, 0.2F, 0.16F};
    private static final float ITEM_SHADE = 0.8F; // darkening of the tint for item renders

    final List<ObjModel.Quad> full;
    final List<ObjModel.Quad> half;
    final List<ObjModel.Quad> base;

    /**
     * The half-crystal file holds two named groups, split here into the crystal body and its base.
     */
    CrystalModels() {
        full = ObjModels.load(DraconicNext.id("models/obj/crystal.obj"), true).quads();
        ObjModel halfMesh = ObjModels.load(DraconicNext.id("models/obj/crystal_half.obj"), true);
        half = halfMesh.quads("Crystal");
        base = halfMesh.quads("Base");
    }

    static void spin(PoseStack pose, float ticks) {
        // π/1000 radians per tick gives one full turn every 2000 ticks.
        pose.mulPose(Axis.YP.rotation(ticks * 0.0031415927F));
    }

    /** The crystal body: either the shader crystal, or a tier-tinted mesh with an optional slightly
     *  larger overlay shell. */
    static void body(PoseStack pose, SubmitNodeCollector nodes, List<ObjModel.Quad> quads,
                     int tier, float ticks, float mip, boolean shader, boolean overlay, boolean item) {
        if (shader) {
            // ticks / 50 against a 300 period means one shader cycle spans 15000 ticks.
            float phase = DEShaders.wrap(ticks / 50.0, SHADER_PERIOD);
            nodes.submitCustomGeometry(pose, DEShaders.ENERGY_CRYSTAL_TYPE, (p, v) -> {
                for (ObjModel.Quad quad : quads) {
                    for (ObjModel.Vertex x : new ObjModel.Vertex[]{quad.a(), quad.b(), quad.c(), quad.d()}) {
                        // Colour -1 is opaque white, so the shader alone sets the look; mip and
                        // tier go in as vertex parameters.
                        DEShaders.params(v.addVertex(p, x.x(), x.y(), x.z()).setColor(-1).setUv(x.u(), x.v()),
                                phase, mip, tier);
                    }
                }
            });
            // The shader crystal skips both the tinted body and the overlay.
            return;
        }
        float shade = item ? ITEM_SHADE : 1F;
        // Tier indexes the four tint arrays, so it must be 0 to 3. For tier 0 as an item, red is
        // 0.18 * 0.8 = 0.144.
        int tile = EnergyFx.argb(1F, TILE_R[tier] * shade, TILE_G[tier] * shade, TILE_B[tier] * shade);
        nodes.submitCustomGeometry(pose, NO_SHADER,
                (p, v) -> EnergyFx.mesh(p, v, quads, 0F, 0F, tile, EnergyFx.FULL_BRIGHT, true));
        if (overlay) {
            pose.pushPose();
            // The shell is scaled 0.1% larger so it does not z-fight with the body it covers.
            pose.scale(1.001F, 1.001F, 1.001F);
            nodes.submitCustomGeometry(pose, NO_SHADER_OVERLAY, (p, v) -> EnergyFx.mesh(p, v, quads,
                    0F, 0F, 0xFFFFFFFF, EnergyFx.FULL_BRIGHT, true));
            pose.popPose();
        }
    }

    /** The crystal base, drawn with the given light. */
    static void base(PoseStack pose, SubmitNodeCollector nodes, List<ObjModel.Quad> base, int light) {
        // Unlike the full-bright body, the base takes the caller's light and uses cutout
        // rendering.
        nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(EnergyFx.CRYSTAL_BASE),
                (p, v) -> EnergyFx.mesh(p, v, base, 0F, 0F, 0xFFFFFFFF, light, true));
    }
}

// Stand-in for Minecraft's RenderTypes (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The vanilla render types, one (cached) per texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType textured(String name, RenderPipeline pipeline, Identifier texture,
                                       Function<RenderSetup.RenderSetupBuilder, RenderSetup.RenderSetupBuilder> extra) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> RenderType.createFor(name,
                extra.apply(RenderSetup.builder(pipeline).withTexture("Sampler0", texture)).createRenderSetup()));
    }

    private static RenderType plain(String name, RenderPipeline pipeline) {
        return CACHE.computeIfAbsent(name, key -> RenderType.createFor(name, RenderSetup.builder(pipeline).createRenderSetup()));
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", RenderPipelines.ENTITY_SOLID, texture, b -> b.useLightmap().useOverlay());
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, b -> b.useLightmap().useOverlay());
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return textured("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, texture,
                b -> b.useLightmap().useOverlay());
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture,
                b -> b.useLightmap().useOverlay().sortOnUpload());
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, texture,
                b -> b.useOverlay().sortOnUpload());
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", RenderPipelines.ARMOR_CUTOUT_NO_CULL, texture,
                b -> b.useLightmap().useOverlay());
    }

    public static RenderType eyes(Identifier texture) {
        return textured("eyes", RenderPipelines.EYES, texture, b -> b.sortOnUpload());
    }

    public static RenderType beaconBeam(Identifier texture, boolean translucent) {
        return textured(translucent ? "beacon_beam_translucent" : "beacon_beam",
                translucent ? RenderPipelines.BEACON_BEAM_TRANSLUCENT : RenderPipelines.BEACON_BEAM_OPAQUE, texture,
                b -> translucent ? b.sortOnUpload() : b);
    }

    public static RenderType endCrystalBeam(Identifier texture) {
        return textured("end_crystal_beam", RenderPipelines.END_CRYSTAL_BEAM, texture, b -> b.useLightmap().useOverlay());
    }

    public static RenderType entityGlint() {
        return plain("entity_glint", RenderPipelines.GLINT);
    }

    public static RenderType armorEntityGlint() {
        return plain("armor_entity_glint", RenderPipelines.GLINT);
    }

    public static RenderType lines() {
        return plain("lines", RenderPipelines.LINES);
    }

    public static RenderType lightning() {
        return plain("lightning", RenderPipelines.LIGHTNING);
    }
}

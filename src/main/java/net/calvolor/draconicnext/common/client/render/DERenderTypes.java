package net.calvolor.draconicnext.common.client.render;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.mixin.client.RenderTypeInvoker;

/**
 * Cached render types for this mod's block-entity renderers and effects.
 * Textured types are cached per texture, and every type is registered as
 * after-terrain (see {@link #isAfterTerrain}).
 */
public final class DERenderTypes {
    private DERenderTypes() {}

    /**
     * A concurrent set, matching the concurrent caches whose computeIfAbsent calls fill it.
     */
    private static final Set<RenderType> AFTER_TERRAIN = ConcurrentHashMap.newKeySet();

    /**
     * Registers a render type as after-terrain. Returns the type so call
     * sites can wrap their render type once, inline.
     */
    public static RenderType afterTerrain(RenderType type) {
        // Membership is by the render type object itself; registering the same type twice has no
        // further effect.
        AFTER_TERRAIN.add(type);
        return type;
    }

    /** True for types registered through {@link #afterTerrain}. */
    public static boolean isAfterTerrain(RenderType type) {
        return AFTER_TERRAIN.contains(type);
    }

    /** The mod's glow shader with the given texture, sorted on upload. */
    public static RenderType glow(Identifier texture) {
        // One render type per texture is created and registered on first request; later calls
        // return the cached instance. GLOW is declared further down, but it is initialised with
        // the class before any call can reach this method.
        return GLOW.computeIfAbsent(
                texture,
                id -> afterTerrain(create("glow", RenderSetup.builder(DEShaders.GLOW).withTexture("Sampler0", id).sortOnUpload())));
    }

    private static final Map<Identifier, RenderType> GLOW_UNSORTED = new ConcurrentHashMap<>();

    /** Like {@link #glow}, but without sorting on upload. */
    public static RenderType glowUnsorted(Identifier texture) {
        return GLOW_UNSORTED.computeIfAbsent(
                texture,
                id -> afterTerrain(create("glow_unsorted", RenderSetup.builder(DEShaders.GLOW).withTexture("Sampler0", id))));
    }

    private static final Map<Identifier, RenderType> GLOW = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> TRANSLUCENT_BEAM = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ADDITIVE = new ConcurrentHashMap<>();

    /** The translucent beacon-beam pipeline with the given texture. */
    public static RenderType translucentBeam(Identifier texture) {
        return TRANSLUCENT_BEAM.computeIfAbsent(
                texture,
                id -> afterTerrain(create(
                        "translucent_beam",
                        RenderSetup.builder(RenderPipelines.BEACON_BEAM_TRANSLUCENT)
                                .withTexture("Sampler0", id)
                                .sortOnUpload())));
    }

    /** The energy_swirl pipeline with the given texture, lightmap and overlay. */
    public static RenderType additive(Identifier texture) {
        return ADDITIVE.computeIfAbsent(
                texture,
                id -> afterTerrain(create(
                        "additive",
                        RenderSetup.builder(RenderPipelines.ENERGY_SWIRL)
                                .withTexture("Sampler0", id)
                                .setTextureTransform(new TextureTransform.OffsetTextureTransform(0.0F, 0.0F))
                                .useLightmap()
                                .useOverlay()
                                .sortOnUpload())));
    }

    /**
     * Built eagerly during class initialisation. Static fields initialise in source order, so
     * AFTER_TERRAIN must stay declared above this field.
     */
    private static final RenderType ADDITIVE_COLOR = afterTerrain(create(
            "additive_color",
            RenderSetup.builder(RenderPipelines.LIGHTNING)
                    .setOutputTarget(OutputTarget.WEATHER_TARGET)
                    .sortOnUpload()));

    /**
     * Untextured geometry on the lightning pipeline, drawn into the weather
     * target; used for the energy bolts.
     */
    public static RenderType additiveColor() {
        return ADDITIVE_COLOR;
    }

    private static final Map<Identifier, RenderType> EMISSIVE = new ConcurrentHashMap<>();

    /** The translucent emissive entity pipeline with the given texture and an overlay. */
    public static RenderType emissive(Identifier texture) {
        return EMISSIVE.computeIfAbsent(
                texture,
                id -> afterTerrain(create(
                        "emissive",
                        RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE)
                                .withTexture("Sampler0", id)
                                .useOverlay()
                                .sortOnUpload())));
    }

    private static final Map<Identifier, RenderType> TRANSLUCENT_ENTITY = new ConcurrentHashMap<>();

    /** The translucent entity pipeline with the given texture, lightmap and overlay. */
    public static RenderType translucentEntity(Identifier texture) {
        return TRANSLUCENT_ENTITY.computeIfAbsent(
                texture,
                id -> afterTerrain(create(
                        "translucent_entity",
                        RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                                .withTexture("Sampler0", id)
                                .useLightmap()
                                .useOverlay()
                                .sortOnUpload())));
    }

    private static RenderType create(String name, RenderSetup.RenderSetupBuilder setup) {
        // Every type is named "draconicnext:" plus its kind, so types for different textures share
        // a name.
        return RenderTypeInvoker.draconicnext$create("draconicnext:" + name, setup.createRenderSetup());
    }
}

/*
 * Builds the mod's render pipelines as static finals during class initialization, and passes each
 * one through register so it lands in PIPELINES in declaration order. Most world pipelines start
 * from effect, which sets the shared de_fx vertex shader, and then pass through world, which adds
 * fog; GUI pipelines use gui, which adds no fog, while the energy core and post-process pipelines
 * use their own builders. RenderTypes are then made from those pipelines by type.
 * register(ClientRegistrar) must be called later to hand the collected list to the registrar,
 * start the tick clock and hook the settings reload.
 */
package net.calvolor.draconicnext.common.client.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.mixin.client.RenderTypeInvoker;

/**
 * Draconic Evolution's render pipelines, render types and shader helpers.
 */
public final class DEShaders {
    private DEShaders() {
    }

    /**
     * The two single-float UV1 and UV2 slots carry shader params. params and GuiMesh write them
     * through setOverlay and setLight as raw float bits, so the R32_FLOAT attributes read back the
     * original floats.
     */
    public static final VertexFormat FX = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.R32_FLOAT)
            .addAttribute("UV2", GpuFormat.R32_FLOAT)
            .build();

    /**
     * Adds a third float param in the LineWidth slot, which params(buffer, a, b, c) fills; effect
     * turns on DE_PARAM2 for this format.
     */
    public static final VertexFormat FX3 = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.R32_FLOAT)
            .addAttribute("UV2", GpuFormat.R32_FLOAT)
            .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
            .build();

    /**
     * Adds a signed normal; effect turns on DE_NORMAL for this format.
     */
    public static final VertexFormat FXN = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.R32_FLOAT)
            .addAttribute("UV2", GpuFormat.R32_FLOAT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .build();

    public static final VertexFormat FX3N = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.R32_FLOAT)
            .addAttribute("UV2", GpuFormat.R32_FLOAT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
            .build();

    /**
     * This is the same object as FX3N, not a copy, so the identity checks in effect would treat it
     * exactly like FX3N.
     */
    public static final VertexFormat ENERGY_CORE_FORMAT = FX3N;

    /**
     * Must stay declared above every register(...) call, because static fields initialize in
     * textual order and an uninitialized list would throw a NullPointerException during class
     * loading.
     */
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    /**
     * Tests depth with GREATER_THAN_OR_EQUAL but writes none, so these glowing and translucent
     * layers are hidden by solid geometry without hiding each other.
     */
    private static final DepthStencilState TEST_NO_WRITE = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
    private static final ColorTargetState TRANSLUCENT = new ColorTargetState(BlendFunction.TRANSLUCENT);
    private static final ColorTargetState ADDITIVE = new ColorTargetState(BlendFunction.LIGHTNING);
    private static final ColorTargetState PREMULTIPLIED = new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);

    /**
     * Fed to the guardian shield shaders as the value of the DE_INFLATE define.
     */
    public static final float SHIELD_INFLATE = 0.03f;

    private static final Identifier GUARDIAN_SKIN = DraconicNext.id("textures/entity/chaos_guardian.png");
    private static final Identifier GUARDIAN_EYES = Identifier.withDefaultNamespace("textures/entity/enderdragon/dragon_eyes.png");

    /**
     * Body and flat variants share the guardian_shield fragment shader and differ only in location
     * and in the mode define passed to guardianShield.
     */
    public static final RenderPipeline GUARDIAN_SHIELD = register(guardianShield("guardian_shield", "DE_SHIELD_BODY"));
    public static final RenderPipeline GUARDIAN_SHIELD_FLAT = register(guardianShield("guardian_shield_flat", "DE_SHIELD_FLAT"));
    /**
     * Uses DEFAULT depth, so it writes depth like solid geometry; its RenderType is created as
     * non-translucent to match.
     */
    public static final RenderPipeline ENERGY_CRYSTAL = register(world("energy_crystal", FX3, "energy_crystal")
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build());
    public static final RenderPipeline REACTOR_CORE = register(world("reactor_core", FXN, "reactor")
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build());
    /**
     * Additive glow without depth writes; culling is left at the builder's default here, unlike
     * the corona and accretion pipelines.
     */
    public static final RenderPipeline REACTOR_SHIELD = register(world("reactor_shield", FXN, "reactor_shield")
            .withColorTargetState(ADDITIVE)
            .withDepthStencilState(TEST_NO_WRITE)
            .build());
    public static final RenderPipeline REACTOR_BEAM_E = register(reactorBeam("reactor_beam_e"));
    public static final RenderPipeline REACTOR_BEAM_I = register(reactorBeam("reactor_beam_i"));
    public static final RenderPipeline REACTOR_BEAM_O = register(reactorBeam("reactor_beam_o"));
    public static final RenderPipeline EXPLOSION_LEADING_WAVE = register(beam("explosion_leading_wave"));
    public static final RenderPipeline EXPLOSION_BLAST_WAVE = register(beam("explosion_blast_wave"));
    public static final RenderPipeline EXPLOSION_CORE_EFFECT = register(beam("explosion_core_effect"));
    public static final RenderPipeline REACTOR_CORONA = register(world("reactor_corona", FX3, "reactor_corona")
            .withColorTargetState(ADDITIVE)
            .withDepthStencilState(TEST_NO_WRITE)
            .withCull(false)
            .build());
    public static final RenderPipeline REACTOR_ACCRETION = register(world("reactor_accretion", FX3, "reactor_accretion")
            .withColorTargetState(ADDITIVE)
            .withDepthStencilState(TEST_NO_WRITE)
            .withCull(false)
            .build());

    /**
     * Full-screen post pass: the vanilla screenquad vertex shader feeds a fragment shader that
     * samples the scene and depth buffers and reads a CollapseInfo uniform buffer. It gets no
     * RenderType here, but it is still registered through PIPELINES.
     */
    public static final RenderPipeline REACTOR_COLLAPSE = register(
            RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                    .withLocation(DraconicNext.id("pipeline/reactor_collapse"))
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(DraconicNext.id("post/reactor_collapse"))
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withSampler("SceneSampler")
                            .withSampler("DepthSampler")
                            .withUniform("CollapseInfo", UniformType.UNIFORM_BUFFER)
                            .build())
                    .build());

    public static final RenderPipeline CHAOS_TETHER = register(world("chaos_tether", FX3, "chaos_tether")
            .withColorTargetState(ADDITIVE)
            .withDepthStencilState(TEST_NO_WRITE)
            .withCull(false)
            .build());
    public static final RenderPipeline CHAOS_SIPHON = register(world("chaos_siphon", FX3, "chaos_siphon")
            .withColorTargetState(TRANSLUCENT)
            .withDepthStencilState(TEST_NO_WRITE)
            .withCull(false)
            .build());

    /**
     * Built by hand rather than through effect, so it uses vanilla's BLOCK vertex layout and one
     * texture sampler instead of the FX formats.
     */
    public static final RenderPipeline GLOW = register(
            withFog(RenderPipeline.builder()
                    .withLocation(DraconicNext.id("pipeline/glow"))
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexShader(DraconicNext.id("core/de_glow"))
                    .withFragmentShader(DraconicNext.id("core/de_glow"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS))
                    .withColorTargetState(ADDITIVE)
                    .withDepthStencilState(TEST_NO_WRITE)
                    .withCull(false)
                    .build());

    /**
     * Uses the vanilla PARTICLE layout with the SAMPLER2 texture and premultiplied-alpha blending.
     */
    public static final RenderPipeline SHADER_PARTICLE = register(
            withFog(RenderPipeline.builder()
                    .withLocation(DraconicNext.id("pipeline/shader_particle"))
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexShader(DraconicNext.id("core/de_particle"))
                    .withFragmentShader(DraconicNext.id("core/de_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS))
                    .withColorTargetState(PREMULTIPLIED)
                    .withDepthStencilState(TEST_NO_WRITE)
                    .withCull(false)
                    .build());

    /**
     * The core writes depth, while the shell below uses the same shaders with DE_CORE_SHELL,
     * additive blending and no depth writes, so it glows over the core without occluding it.
     */
    public static final RenderPipeline ENERGY_CORE =
            register(energyCore("energy_core").withDepthStencilState(DepthStencilState.DEFAULT).build());

    public static final RenderPipeline ENERGY_CORE_SHELL = register(energyCore("energy_core_shell")
            .withShaderDefine("DE_CORE_SHELL")
            .withColorTargetState(ADDITIVE)
            .withDepthStencilState(TEST_NO_WRITE)
            .build());

    /**
     * None of the GUI pipelines goes through world, so none has fog, and none gets a RenderType
     * here; callers pass the pipeline directly, as GuiMesh.Builder.submit expects.
     */
    public static final RenderPipeline GUARDIAN_SHIELD_GUI = register(
            gui("guardian_shield_gui", FX, "guardian_shield")
                    .withShaderDefine("DE_SHIELD_BAR")
                    .build());

    public static final RenderPipeline REACTOR_CORE_GUI = register(gui("reactor_core_gui", FX, "reactor").build());

    public static final RenderPipeline REACTOR_SHIELD_GUI = register(gui("reactor_shield_gui", FX, "reactor_shield")
            .withColorTargetState(ADDITIVE)
            .build());

    /**
     * FX3 gives it the third param; it additionally binds the GLOBALS layout.
     */
    public static final RenderPipeline EXPLOSION_OVERLAY_GUI = register(
            gui("explosion_overlay_gui", FX3, "explosion_overlay")
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .build());

    /**
     * Reuses vanilla's gui shaders under this mod's pipeline location, with translucent blending
     * and no culling.
     */
    public static final RenderPipeline GUI_COLOR = register(
            RenderPipeline.builder()
                    .withLocation(DraconicNext.id("pipeline/gui_color"))
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexShader("core/gui")
                    .withFragmentShader("core/gui")
                    .withColorTargetState(TRANSLUCENT)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .build());

    public static final RenderPipeline GUI_TEXTURED = register(
            RenderPipeline.builder()
                    .withLocation(DraconicNext.id("pipeline/gui_textured"))
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader("core/position_tex_color")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withColorTargetState(TRANSLUCENT)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .build());

    /**
     * RenderTypes must come after the pipelines they wrap, because of textual initialization
     * order. The guardian shield types pass a setup builder so that their two textures are bound.
     */
    public static final RenderType GUARDIAN_SHIELD_TYPE =
            type("guardian_shield", guardianShieldSetup(GUARDIAN_SHIELD), true);
    public static final RenderType GUARDIAN_SHIELD_FLAT_TYPE =
            type("guardian_shield_flat", guardianShieldSetup(GUARDIAN_SHIELD_FLAT), true);
    public static final RenderType ENERGY_CRYSTAL_TYPE =
            type("energy_crystal", ENERGY_CRYSTAL, false);
    public static final RenderType REACTOR_CORE_TYPE =
            type("reactor_core", REACTOR_CORE, false);
    public static final RenderType REACTOR_SHIELD_TYPE =
            type("reactor_shield", REACTOR_SHIELD, true);
    public static final RenderType REACTOR_BEAM_E_TYPE =
            type("reactor_beam_e", REACTOR_BEAM_E, true);
    public static final RenderType REACTOR_BEAM_I_TYPE =
            type("reactor_beam_i", REACTOR_BEAM_I, true);
    public static final RenderType REACTOR_BEAM_O_TYPE =
            type("reactor_beam_o", REACTOR_BEAM_O, true);
    public static final RenderType EXPLOSION_LEADING_WAVE_TYPE =
            type("explosion_leading_wave", EXPLOSION_LEADING_WAVE, true);
    public static final RenderType EXPLOSION_BLAST_WAVE_TYPE =
            type("explosion_blast_wave", EXPLOSION_BLAST_WAVE, true);
    public static final RenderType EXPLOSION_CORE_EFFECT_TYPE =
            type("explosion_core_effect", EXPLOSION_CORE_EFFECT, true);
    public static final RenderType REACTOR_CORONA_TYPE =
            type("reactor_corona", REACTOR_CORONA, true);
    public static final RenderType REACTOR_ACCRETION_TYPE =
            type("reactor_accretion", REACTOR_ACCRETION, true);
    public static final RenderType CHAOS_TETHER_TYPE =
            type("chaos_tether", CHAOS_TETHER, true);
    public static final RenderType CHAOS_SIPHON_TYPE =
            type("chaos_siphon", CHAOS_SIPHON, true);
    public static final RenderType ENERGY_CORE_TYPE =
            type("energy_core", ENERGY_CORE, false);
    public static final RenderType ENERGY_CORE_SHELL_TYPE =
            type("energy_core_shell", ENERGY_CORE_SHELL, true);

    /**
     * Registers pipelines in the order they were declared. The tick hook skips paused frames, so
     * time() freezes while the game is paused.
     */
    public static void register(ClientRegistrar registrar) {
        for (RenderPipeline pipeline : PIPELINES) {
            registrar.renderPipeline(pipeline);
        }
        registrar.clientTick(() -> {
            if (!Minecraft.getInstance().isPaused()) {
                ticks++;
            }
        });
        // On each resource reload, ShaderSettings.reload() is called.
        registrar.reloadListener(DraconicNext.id("shader_settings"), resources -> ShaderSettings.reload());
    }

    public static List<RenderPipeline> pipelines() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the registration
        // list.
        return List.copyOf(PIPELINES);
    }

    /**
     * Counts unpaused client ticks once the tick hook is registered; it stays at 0 until then.
     */
    private static int ticks;

    public static int ticks() {
        return ticks;
    }

    public static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Gives a smooth animation clock in ticks; for example, ticks 100 and partial tick 0.25 give
     * 100.25.
     */
    public static float time() {
        return ticks + partialTick();
    }

    /**
     * Reinterprets the float's bit pattern as an int with no numeric conversion (1.0f becomes
     * 0x3F800000), so a shader can read the slot back as the same float.
     */
    public static int bits(float value) {
        return Float.floatToRawIntBits(value);
    }

    /**
     * Works as a floor-based modulo, so negative times also land in [0, period) for a positive
     * period: time 10, period 4 gives 2; time -1, period 4 gives 3. The math runs in double and is
     * cast only at the end, so a large tick count keeps its fraction. A period of 0 yields NaN.
     */
    public static float wrap(double time, double period) {
        return (float) (time - Math.floor(time / period) * period);
    }

    /**
     * Puts two float params into the overlay and light slots, which the FX and FXN formats declare
     * as floats.
     */
    public static VertexConsumer params(VertexConsumer buffer, float overlayU, float lightU) {
        return buffer.setOverlay(bits(overlayU)).setLight(bits(lightU));
    }

    /**
     * Also fills the LineWidth slot, which only the FX3 and FX3N formats contain.
     */
    public static VertexConsumer params(VertexConsumer buffer, float overlayU, float lightU, float u2) {
        return buffer.setOverlay(bits(overlayU)).setLight(bits(lightU)).setLineWidth(u2);
    }

    /**
     * Sets up the common base: location pipeline/<name>, the de_fx vertex shader, fragment shader
     * core/<fragment> and quad topology; depth, blend and cull are left for the callers to set.
     */
    private static RenderPipeline.Builder effect(String name, VertexFormat format, String fragment) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(DraconicNext.id("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withVertexShader(DraconicNext.id("core/de_fx"))
                .withFragmentShader(DraconicNext.id("core/" + fragment))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
        // The checks compare object identity, so a separately built format with the same layout
        // would get no defines.
        if (format == FX3 || format == FX3N) {
            builder.withShaderDefine("DE_PARAM2");
        }
        if (format == FXN || format == FX3N) {
            builder.withShaderDefine("DE_NORMAL");
        }
        return builder;
    }

    /**
     * Differs from gui only in adding fog.
     */
    private static RenderPipeline.Builder world(String name, VertexFormat format, String fragment) {
        return withFog(effect(name, format, fragment));
    }

    /**
     * Binds the vanilla fog layout and enables the {@code DE_FOG} shader define.
     */
    public static RenderPipeline.Builder withFog(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayouts.FOG)
                .withShaderDefine("DE_FOG");
    }

    /**
     * Leaves the depth and color states unset; ENERGY_CORE and ENERGY_CORE_SHELL each choose their
     * own.
     */
    private static RenderPipeline.Builder energyCore(String name) {
        return withFog(RenderPipeline.builder()
                .withLocation(DraconicNext.id("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withVertexShader(DraconicNext.id("core/energy_core"))
                .withFragmentShader(DraconicNext.id("core/energy_core"))
                .withVertexBinding(0, ENERGY_CORE_FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false));
    }

    /**
     * Uses the pipeline name as the fragment shader name, with translucent blending and no depth
     * writes; cull is left at the default.
     */
    private static RenderPipeline beam(String name) {
        return world(name, FX3, name)
                .withColorTargetState(TRANSLUCENT)
                .withDepthStencilState(TEST_NO_WRITE)
                .build();
    }

    /**
     * Reactor beams blend with premultiplied alpha and are drawn without culling.
     */
    private static RenderPipeline reactorBeam(String name) {
        return world(name, FX3N, name)
                .withColorTargetState(PREMULTIPLIED)
                .withDepthStencilState(TEST_NO_WRITE)
                .withCull(false)
                .build();
    }

    /**
     * Sets no depth state and no fog; callers may override the translucent blend, as
     * REACTOR_SHIELD_GUI does with ADDITIVE.
     */
    private static RenderPipeline.Builder gui(String name, VertexFormat format, String fragment) {
        return effect(name, format, fragment)
                .withColorTargetState(TRANSLUCENT)
                .withCull(false);
    }

    /**
     * Binds two samplers for the skin and eye textures supplied by guardianShieldSetup. It enables
     * culling, unlike most pipelines here.
     */
    private static RenderPipeline guardianShield(String name, String mode) {
        return world(name, FXN, "guardian_shield")
                .withShaderDefine(mode)
                .withShaderDefine("DE_INFLATE", SHIELD_INFLATE)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1)
                .withColorTargetState(TRANSLUCENT)
                .withDepthStencilState(TEST_NO_WRITE)
                .withCull(true)
                .build();
    }

    /**
     * The texture names must match the Sampler0 and Sampler1 slots of the SAMPLER0_SAMPLER1
     * layout.
     */
    private static RenderSetup.RenderSetupBuilder guardianShieldSetup(RenderPipeline pipeline) {
        return RenderSetup.builder(pipeline)
                .withTexture("Sampler0", GUARDIAN_SKIN)
                .withTexture("Sampler1", GUARDIAN_EYES);
    }

    /**
     * Called only from static initializers, so the list is complete once the class has loaded.
     */
    private static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.add(pipeline);
        return pipeline;
    }

    private static RenderType type(String name, RenderPipeline pipeline, boolean translucent) {
        return type(name, RenderSetup.builder(pipeline), translucent);
    }

    /**
     * The name gets the draconicnext: prefix. For translucent types, sortOnUpload has to be set
     * before createRenderSetup freezes the setup, and the result is then wrapped by
     * DERenderTypes.afterTerrain; opaque types are returned unwrapped.
     */
    private static RenderType type(String name, RenderSetup.RenderSetupBuilder setup, boolean translucent) {
        if (translucent) {
            setup.sortOnUpload();
        }
        // Goes through the RenderTypeInvoker mixin to reach RenderType's factory.
        RenderType type = RenderTypeInvoker.draconicnext$create("draconicnext:" + name, setup.createRenderSetup());
        return translucent ? DERenderTypes.afterTerrain(type) : type;
    }
}

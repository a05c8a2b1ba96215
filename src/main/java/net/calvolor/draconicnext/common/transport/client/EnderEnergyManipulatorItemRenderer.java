/*
 * draws the manipulator item as a wither skeleton skull and, when shaders are on, adds two shield
 * shader passes over the same model. the unbaked record is how it gets built: bake makes the skull
 * model from the entity model set and returns null if there is none, otherwise a renderer that
 * keeps that model. the time comes from extractArgument each frame, and submit reads the shader
 * time itself if the argument is null.
 */
package net.calvolor.draconicnext.common.transport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.object.skull.SkullModelBase;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SkullBlock;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

// draws a wither skeleton skull with a shader shimmer on top
public final class EnderEnergyManipulatorItemRenderer implements SpecialModelRenderer<Float>
{
    public static final Identifier TYPE = DraconicNext.id("ender_energy_manipulator");

    private static final double SHIMMER_PERIOD = 1_500;
    private final SkullModelBase model;
    private final RenderType skull;

    private EnderEnergyManipulatorItemRenderer(SkullModelBase model)
    {
        this.model = model;
        // looked up once when the renderer is baked, then reused for every submit, so every stack
        // gets the same wither skeleton skull look
        skull = SkullBlockRenderer.getSkullRenderType(SkullBlock.Types.WITHER_SKELETON, null);
    }

    // the time
    @Override
    public @Nullable Float extractArgument(ItemStack stack) { return DEShaders.time(); }

    @Override
    public void submit(@Nullable Float argument, PoseStack pose, SubmitNodeCollector collector,
        int light, int overlay, boolean foil, int outline)
    {
        // the solid skull goes down first, and the shimmer passes use the same pose so they sit
        // right on top of it
        SkullBlockRenderer.submitSkull(0, pose, collector, light, model, skull, outline, null);
        // a null argument means nothing was extracted, so we fall back to the live shader time
        shimmer(pose, collector, model, argument == null ? DEShaders.time() : argument);
    }

    // we have 2 layers with different scale and speed so it doesnt looks so perfect
    static void shimmer(
        PoseStack pose,
        SubmitNodeCollector collector,
        SkullModelBase model,
        float ticks
    )
    {
        // with shaders off only the plain skull shows
        if(!ShaderSettings.useShaders())
        {
            return;
        }

        // one default state for both passes, so both layers line up on the same model pose
        SkullModelBase.State state = new SkullModelBase.State();
        // first layer uses 0.07 and time divided by -80, so it runs backwards, e.g. ticks 160
        // gives -2 before wrapping with the period
        collector.submitModel(model, state, pose, DEShaders.REACTOR_SHIELD_TYPE, DEShaders.bits(0.07F),
            DEShaders.bits(DEShaders.wrap(ticks / -80.0, SHIMMER_PERIOD)), -1, null, 0, null);
        // second layer uses 0.03 and time divided by 120, forwards and slower, e.g. ticks 240
        // gives 2
        collector.submitModel(model, state, pose, DEShaders.REACTOR_SHIELD_TYPE, DEShaders.bits(0.03F),
            DEShaders.bits(DEShaders.wrap(ticks / 120.0, SHIMMER_PERIOD)), -1, null, 0, null);
    }

    // so guis know the skulls real shape
    @Override
    public void getExtents(Consumer<Vector3fc> output)
    {
        PoseStack pose = new PoseStack();
        // resetting the animation to a default state first means the extents don't depend on
        // whatever pose the model had from its last render
        model.setupAnim(new SkullModelBase.State());
        model.root().getExtentsForGui(pose, output);
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Float>
    {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(Unbaked::new);

        @Override
        public MapCodec<Unbaked> type() { return MAP_CODEC; }

        @Override
        public @Nullable EnderEnergyManipulatorItemRenderer bake(BakingContext context)
        {
            SkullModelBase model = SkullBlockRenderer.createModel(
                context.entityModelSet(), SkullBlock.Types.WITHER_SKELETON);
            // no skull model in the set means no renderer at all
            return model == null ? null : new EnderEnergyManipulatorItemRenderer(model);
        }
    }
}

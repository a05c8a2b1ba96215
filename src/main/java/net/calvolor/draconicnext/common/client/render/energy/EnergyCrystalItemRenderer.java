/*
 * Draws energy crystal items through the shared CrystalModels helpers. extractArgument samples the
 * shader clock, and submit uses that sample, or a fresh one when it is null. Direct crystals draw
 * a base plus a spinning half crystal from the bottom of the item space; other kinds draw a full
 * crystal centred in it. getExtents reports model vertices with the same offsets, and Unbaked
 * validates its JSON fields before bake builds the renderer.
 */
package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Handheld energy parts delegate to the shared crystal renderer at its latest sampled clock.
 */
public final class EnergyCrystalItemRenderer implements SpecialModelRenderer<Float> {
    /**
     * The identifier for this special renderer type.
     */
    public static final Identifier TYPE = DraconicNext.id("energy_crystal");

    /**
     * Built fresh for each bake.
     */
    private final CrystalModels models;
    /**
     * True only for the "direct" kind.
     */
    private final boolean direct;
    /**
     * Limited to 0 to 3 by the codec.
     */
    private final int tier;

    private EnergyCrystalItemRenderer(CrystalModels models, boolean direct, int tier) {
        this.models = models;
        this.direct = direct;
        this.tier = tier;
    }

    @Override
    public @Nullable Float extractArgument(ItemStack stack) {
        return DEShaders.time();
    }

    @Override
    public void submit(@Nullable Float seconds, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColour) {
        // Falls back to a new clock sample when no argument was extracted.
        float now = seconds != null ? seconds : DEShaders.time();
        // The time passed to the crystal body as ticks is the clock wrapped by DEShaders.wrap with
        // a period of 15000.
        float ticks = DEShaders.wrap(now, 15_000.0);
        boolean shaderPath = ShaderSettings.useShaders();
        pose.pushPose();
        if (direct) {
            // Direct crystals: the base block, then the spinning half crystal on it.
            pose.translate(0.5, 0.0, 0.5);
            // The base is drawn before the spin, so only the half crystal rotates.
            CrystalModels.base(pose, collector, models.base, light);
            CrystalModels.spin(pose, now);
            CrystalModels.body(pose, collector, models.half, tier, ticks, 0f, shaderPath, false, true);
        } else {
            // Non-direct crystals are centred in all three axes.
            pose.translate(0.5, 0.5, 0.5);
            CrystalModels.spin(pose, now);
            CrystalModels.body(pose, collector, models.full, tier, ticks, 0f, shaderPath, false, true);
        }
        pose.popPose();
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // Matches the vertical translation in submit: 0 for direct crystals and 0.5 for the
        // others.
        float offset = direct ? 0f : 0.5f;
        for (List<ObjModel.Quad> part : direct ? List.of(models.base, models.half) : List.of(models.full)) {
            for (ObjModel.Quad quad : part) {
                // Takes the a, b and c vertices of each quad and shifts them into item space.
                for (ObjModel.Vertex vertex : new ObjModel.Vertex[]{quad.a(), quad.b(), quad.c()}) {
                    output.accept(new Vector3f(vertex.x() + 0.5f, vertex.y() + offset, vertex.z() + 0.5f));
                }
            }
        }
    }

    public record Unbaked(String kind, int tier) implements SpecialModelRenderer.Unbaked<Float> {
        /**
         * kind must be relay, direct or wireless, and tier must lie in 0 to 3 inclusive; anything
         * else is a decode error.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.validate(kind -> kind.equals("relay") || kind.equals("direct") || kind.equals("wireless")
                        ? DataResult.success(kind)
                        : DataResult.error(() -> "Unknown crystal kind " + kind)).fieldOf("kind").forGetter(Unbaked::kind),
                Codec.intRange(0, 3).fieldOf("tier").forGetter(Unbaked::tier)
        ).apply(instance, Unbaked::new));

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public EnergyCrystalItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            // Only "direct" selects the base-and-half layout, so relay and wireless render alike.
            return new EnergyCrystalItemRenderer(new CrystalModels(), kind.equals("direct"), tier);
        }
    }
}

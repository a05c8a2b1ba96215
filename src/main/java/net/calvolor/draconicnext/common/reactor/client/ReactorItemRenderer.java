/*
 * Renders reactor parts as items. The Unbaked record reads a "part" string through its codec, and
 * bake builds a renderer from it, loading the core mesh's quads only when the part is "core".
 * submit centres the pose on the block and picks a drawing path by part name; any name other than
 * core, stabilizer or injector goes to the generic part draw. Stabilizer stacks get the client
 * time as their argument, but submit reads the clock again itself.
 */
package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Item rendering of the reactor's OBJ parts. The stabilizer's spin is driven
 * by the client clock.
 */
public final class ReactorItemRenderer implements SpecialModelRenderer<Integer> {
    public static final Identifier TYPE = DraconicNext.id("reactor");

    private final String part;
    private final List<ObjModel.Quad> sphere;

    private ReactorItemRenderer(String part, List<ObjModel.Quad> sphere) {
        this.part = part;
        this.sphere = sphere;
    }

    /**
     * Wraps milliseconds to one hour and divides by 50 to get ticks, so the float stays below
     * 72000 and keeps its precision; 90,000 ms gives 1800. The animation jumps once an hour at the
     * wrap.
     */
    private static float clientTime() {
        return (Util.getMillis() % (60 * 60 * 1000)) / 50f;
    }

    @Override
    public @Nullable Integer extractArgument(ItemStack stack) {
        // Stabilizer stacks get the truncated tick count, so their argument changes every tick;
        // all other parts get null.
        return part.equals("stabilizer") ? (int) clientTime() : null;
    }

    @Override
    public void submit(@Nullable Integer time, PoseStack pose, SubmitNodeCollector collector, int light,
                       int overlay, boolean glint, int tintColor) {
        pose.pushPose();
        // Moves the origin to the block centre so the core's scale and the injector's rotation
        // pivot around the middle.
        pose.translate(0.5f, 0.5f, 0.5f);
        switch (part) {
            case "core" -> {
                pose.scale(1.2f, 1.2f, 1.2f);
                ReactorCoreRenderer.core(pose, collector, sphere, 0, 0, 0);
            }
            case "stabilizer" -> {
                float t = clientTime();
                // The same clock value drives both inputs, scaled by 2 and by 0.4.
                ReactorModels.stabilizer(pose, collector, t * 2f, t * 0.4f, 1f, light, overlay, null);
            }
            case "injector" -> {
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                ReactorModels.injector(pose, collector, 1f, light, overlay, null);
            }
            default -> ReactorModels.part(part, pose, collector, light, overlay);
        }
        pose.popPose();
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // Corners of the block, widened for the scaled-up core.
        float lo = part.equals("core") ? -0.15f : 0f;
        float hi = 1f - lo;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose lo or hi for x, y and z. For example, i = 5 gives (hi,
            // lo, hi).
            output.accept(new Vector3f((i & 1) == 0 ? lo : hi, (i & 2) == 0 ? lo : hi, (i & 4) == 0 ? lo : hi));
        }
    }

    public record Unbaked(String part) implements SpecialModelRenderer.Unbaked<Integer> {
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
                instance.group(Codec.STRING.fieldOf("part").forGetter(Unbaked::part)).apply(instance, Unbaked::new));

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public ReactorItemRenderer bake(BakingContext context) {
            // Only the core draws the sphere mesh, so every other part gets an empty quad list.
            return new ReactorItemRenderer(part, part.equals("core")
                    ? ObjModels.load(ReactorRendering.CORE_MESH).quads() : List.of());
        }
    }
}

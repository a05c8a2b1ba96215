/*
 * Draws an OBJ mesh as an item's special model. The item-definition JSON decodes into Unbaked
 * through MAP_CODEC, and bake reads the mesh via ObjModels.load with the chosen V flip and builds
 * the renderer. The constructor turns the layer string into a render type once, so each submit
 * only applies the shared transform and hands the model's quads to ObjModels. getExtents runs the
 * same transform on a fresh pose stack, so the points it reports match what submit draws. A
 * missing or unreadable mesh loads as ObjModel.EMPTY, which submits nothing and reports no
 * extents.
 */
package net.calvolor.draconicnext.common.client.obj;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.calvolor.draconicnext.common.DraconicNext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A {@link SpecialModelRenderer} that draws a loaded {@link ObjModel} with the chosen texture and render layer
 * through {@link ObjModels}, and re-emits the quads as an enchantment-glint pass when the item has foil.
 */
public final class ObjItemRenderer implements NoDataSpecialModelRenderer {

    public static final Identifier TYPE = DraconicNext.id("obj");

    private final ObjModel model;
    private final RenderType renderType;
    private final Unbaked settings;

    private ObjItemRenderer(ObjModel model, Unbaked settings) {
        this.model = model;
        this.settings = settings;
        // Any layer name other than solid, translucent or emissive falls back to the cutout type,
        // including the default "cutout" and misspelled names.
        this.renderType = switch (settings.layer) {
            case "solid" -> RenderTypes.entitySolid(settings.texture);
            case "translucent" -> RenderTypes.entityTranslucent(settings.texture);
            case "emissive" -> RenderTypes.entityTranslucentEmissive(settings.texture);
            default -> RenderTypes.entityCutout(settings.texture);
        };
    }

    /**
     * Each call post-multiplies the pose, so a vertex is scaled first, then rotated about Z, then
     * Y, then X, and translated last; reordering these lines changes where the model lands.
     */
    private void transform(PoseStack poseStack) {
        poseStack.translate(settings.translation.x(), settings.translation.y(), settings.translation.z());
        poseStack.mulPose(Axis.XP.rotationDegrees(settings.rotation.x()));
        poseStack.mulPose(Axis.YP.rotationDegrees(settings.rotation.y()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(settings.rotation.z()));
        // The scale is uniform on all three axes; a scale of 0 collapses every vertex onto the
        // translation point.
        poseStack.scale(settings.scale, settings.scale, settings.scale);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor) {
        // The push/pop pair confines the transform to this model, so the caller's pose is
        // unchanged afterwards.
        poseStack.pushPose();
        transform(poseStack);
        ObjModels.submit(poseStack, nodeCollector, model, renderType, lightCoords, overlayCoords, settings.colour);
        if (hasFoil) {
            // The glint pass reuses the same pose and quads, so it lies exactly on the base mesh;
            // the white colour leaves the glint untinted whatever settings.colour is.
            ObjModels.submit(poseStack, nodeCollector, model, RenderTypes.entityGlint(), lightCoords, overlayCoords, 0xFFFFFFFF);
        }
        poseStack.popPose();
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // Reports the first three corners of each quad, passed through the render transform.
        PoseStack poseStack = new PoseStack();
        // A fresh stack starts at identity, so these points are in the item's own space, before
        // any pose the caller applies.
        transform(poseStack);
        Matrix4f matrix = poseStack.last().pose();
        for (ObjModel.Quad quad : model.quads()) {
            for (ObjModel.Vertex v : new ObjModel.Vertex[]{quad.a(), quad.b(), quad.c()}) {
                output.accept(matrix.transformPosition(new Vector3f(v.x(), v.y(), v.z())));
            }
        }
    }

    /** The settings decoded from the item-definition JSON. */
    public record Unbaked(Identifier model, Identifier texture, String layer, Vector3fc translation,
                          Vector3fc rotation, float scale, boolean flipV, int colour)
            implements NoDataSpecialModelRenderer.Unbaked {

        /**
         * Only model and texture are required. An omitted color becomes -1, i.e. 0xFFFFFFFF, which
         * leaves the texture untinted, and omitted translation and rotation are zero vectors.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Identifier.CODEC.fieldOf("model").forGetter(Unbaked::model),
                Identifier.CODEC.fieldOf("texture").forGetter(Unbaked::texture),
                Codec.STRING.optionalFieldOf("layer", "cutout").forGetter(Unbaked::layer),
                ExtraCodecs.VECTOR3F.optionalFieldOf("translation", new Vector3f()).forGetter(Unbaked::translation),
                ExtraCodecs.VECTOR3F.optionalFieldOf("rotation", new Vector3f()).forGetter(Unbaked::rotation),
                Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(Unbaked::scale),
                Codec.BOOL.optionalFieldOf("flip_v", false).forGetter(Unbaked::flipV),
                ExtraCodecs.RGB_COLOR_CODEC.optionalFieldOf("color", -1).forGetter(Unbaked::colour)
        ).apply(instance, Unbaked::new));

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public ObjItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            // The mesh is read from the active client resources at bake time without the ObjModels
            // cache, so each bake parses the file again.
            return new ObjItemRenderer(ObjModels.load(model, flipV), this);
        }
    }
}

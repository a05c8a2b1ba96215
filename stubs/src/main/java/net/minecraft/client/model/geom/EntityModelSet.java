// Stand-in for Minecraft's EntityModelSet (not served here): only what Draconic Next calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Layer definitions by location; {@link #vanilla()} holds the part trees of the vanilla layers the mod bakes. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots = roots;
    }

    /**
     * This set holds only the dragon layer and the two skeleton skull layers, so baking any other
     * vanilla layer throws in bakeLayer. Minecraft's set is filled with every vanilla layer
     * definition.
     */
    public static EntityModelSet vanilla() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        roots.put(ModelLayers.ENDER_DRAGON, dragon());
        roots.put(ModelLayers.WITHER_SKELETON_SKULL, skull());
        roots.put(ModelLayers.SKELETON_SKULL, skull());
        return new EntityModelSet(roots);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition layer = roots.get(location);
        if (layer == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return layer.bakeRoot();
    }

    public void register(ModelLayerLocation location, LayerDefinition layer) {
        roots.put(location, layer);
    }

    /** The part tree of the ender dragon (box sizes only roughly). */
    private static LayerDefinition dragon() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-8, -8, -16, 16, 16, 16), PartPose.ZERO);
        head.addOrReplaceChild("jaw", CubeListBuilder.create().addBox(-6, 0, -16, 12, 4, 16), PartPose.offset(0, 4, -8));
        for (int i = 0; i < 5; i++) {
            root.addOrReplaceChild("neck" + i, CubeListBuilder.create().addBox(-5, -5, -5, 10, 10, 10), PartPose.ZERO);
        }
        for (int i = 0; i < 12; i++) {
            root.addOrReplaceChild("tail" + i, CubeListBuilder.create().addBox(-5, -5, -5, 10, 10, 10), PartPose.ZERO);
        }
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-12, 0, -16, 24, 24, 64), PartPose.offset(0, 4, 8));
        for (String side : new String[] {"left", "right"}) {
            PartDefinition wing = body.addOrReplaceChild(side + "_wing", CubeListBuilder.create().addBox(-56, -4, -4, 56, 8, 8), PartPose.offset(-12, 2, -6));
            wing.addOrReplaceChild(side + "_wing_tip", CubeListBuilder.create().addBox(-56, -2, -2, 56, 4, 4), PartPose.offset(-56, 0, 0));
            for (String end : new String[] {"front", "hind"}) {
                PartDefinition leg = body.addOrReplaceChild(side + "_" + end + "_leg", CubeListBuilder.create().addBox(-4, -4, -4, 8, 24, 8), PartPose.ZERO);
                PartDefinition tip = leg.addOrReplaceChild(side + "_" + end + "_leg_tip", CubeListBuilder.create().addBox(-3, -1, -3, 6, 24, 6), PartPose.offset(0, 20, -1));
                tip.addOrReplaceChild(side + "_" + end + "_foot", CubeListBuilder.create().addBox(-4, 0, -12, 8, 4, 16), PartPose.offset(0, 23, 0));
            }
        }
        return LayerDefinition.create(mesh, 256, 256);
    }

    private static LayerDefinition skull() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }
}

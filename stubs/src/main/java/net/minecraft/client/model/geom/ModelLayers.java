// Stand-in for Minecraft's ModelLayers (not served here): only what Draconic Next calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/**
 * Only five of Minecraft's many model layers are defined here, each on the layer named main.
 */
public final class ModelLayers {
    public static final ModelLayerLocation ENDER_DRAGON = main("ender_dragon");
    public static final ModelLayerLocation WITHER = main("wither");
    public static final ModelLayerLocation WITHER_SKELETON_SKULL = main("wither_skeleton_skull");
    public static final ModelLayerLocation SKELETON_SKULL = main("skeleton_skull");
    public static final ModelLayerLocation PLAYER = main("player");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(name), "main");
    }
}

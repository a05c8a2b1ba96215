// Stand-in for Minecraft's PlacementInfo (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

/** How the recipe book lays a recipe into a grid; NOT_PLACEABLE for recipes it cannot. */
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo();

    private PlacementInfo() {
    }

    public boolean isImpossibleToPlace() {
        return this == NOT_PLACEABLE;
    }
}

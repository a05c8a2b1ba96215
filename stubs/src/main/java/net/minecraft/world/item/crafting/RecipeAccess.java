// Stand-in for Minecraft's RecipeAccess (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

/** What any level knows of recipes; the server's RecipeManager is the one that holds and matches them. */
public interface RecipeAccess {
}

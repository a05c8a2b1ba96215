// Stand-in for Minecraft's RecipeBookCategory (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

/** A recipe book tab; compared by identity. */
public final class RecipeBookCategory {
    private final String name;

    public RecipeBookCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

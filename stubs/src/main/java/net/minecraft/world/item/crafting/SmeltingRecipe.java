// Stand-in for Minecraft's SmeltingRecipe (not served here): what Draconic Next calls, and the data-pack form the host reads.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one ingredient to one result. */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    /** A data pack's minecraft:smelting recipe: {"ingredient": ..., "result": {"id": ..., "count": n}} (other keys unread). */
    public static final MapCodec<SmeltingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SmeltingRecipe::input),
            ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
    ).apply(instance, (input, result) -> new SmeltingRecipe(input, result, SmeltingRecipe.SERIALIZER)));
    public static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SmeltingRecipe::input, ItemStack.STREAM_CODEC, recipe -> recipe.result,
            (input, result) -> new SmeltingRecipe(input, result, SmeltingRecipe.SERIALIZER));
    /** Registered as minecraft:smelting by the host's data-pack loading. */
    public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    private final Ingredient input;
    private final ItemStack result;
    private final RecipeSerializer<SmeltingRecipe> serializer;

    public SmeltingRecipe(Ingredient input, ItemStack result, RecipeSerializer<SmeltingRecipe> serializer) {
        this.input = input;
        this.result = result;
        this.serializer = serializer;
    }

    public Ingredient input() {
        return input;
    }

    @Override
    public boolean matches(SingleRecipeInput recipeInput, Level level) {
        return input.test(recipeInput.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput recipeInput) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return serializer;
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        // Never placeable here, unlike Minecraft, where a cooking recipe's placement info is built
        // from its ingredient.
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Always crafting misc, unlike Minecraft, where a smelting recipe's book category follows
        // its cooking category.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}

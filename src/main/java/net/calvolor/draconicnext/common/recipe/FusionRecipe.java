/*
 * Describes a fusion recipe: a catalyst ingredient with a minimum count, 1 to 64 ingredients that
 * the injectors must cover, a positive energy cost, a required tier, a result template and an
 * optional transform. Recipes are loaded from data through CODEC and sent to clients through
 * STREAM_CODEC. Both paths end in the validating constructor, which rejects out-of-range values.
 * matching checks the catalyst, transform acceptance and injector tiers, then builds an
 * ingredient-by-injector match matrix and passes it to the core's matcher; matches and assemble
 * build on that.
 */
package net.calvolor.draconicnext.common.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.HolderSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.FusionTransform;

public record FusionRecipe(Ingredient catalyst, int catalystCount,
                           List<Ingredient> ingredients, long energy, int tier,
                           ItemStackTemplate resultTemplate,
                           Optional<FusionTransform> transform) implements Recipe<FusionInput> {

    /**
     * The position in this list is the numeric tier, so the order matters: basic is 0 and chaotic
     * is 3. This matches the constructor's tier bound of below 4.
     */
    public static final List<String> TIER_NAMES = List.of("basic", "wyvern", "draconic", "chaotic");

    private static final Codec<Integer> TIER_CODEC = Codec.STRING.comapFlatMap(s -> {
        // Names are case-insensitive, so "Wyvern" decodes to 1. An unknown name produces an error
        // that lists the valid names. Encoding writes the name stored at the tier's index.
        int tier = TIER_NAMES.indexOf(s.toLowerCase(Locale.ROOT));
        return tier < 0
                ? DataResult.error(() -> "Unknown fusion tier " + s + ", expected one of " + TIER_NAMES)
                : DataResult.success(tier);
    }, TIER_NAMES::get);

    public static final MapCodec<FusionRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC.fieldOf("catalyst").forGetter(FusionRecipe::catalyst),
            Codec.intRange(1, 64).optionalFieldOf("catalyst_count", 1).forGetter(FusionRecipe::catalystCount),
            Ingredient.CODEC.listOf()
                    .validate(l -> l.isEmpty() || l.size() > 64
                            ? DataResult.error(() -> "Fusion requires 1-64 ingredients")
                            : DataResult.success(l))
                    .fieldOf("ingredients").forGetter(FusionRecipe::ingredients),
            Codec.LONG.validate(e -> e > 0L ? DataResult.success(e) : DataResult.error(() -> "Fusion energy must be positive"))
                    .fieldOf("energy").forGetter(FusionRecipe::energy),
            TIER_CODEC.fieldOf("tier").forGetter(FusionRecipe::tier),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(FusionRecipe::resultTemplate),
            FusionTransform.CODEC.optionalFieldOf("transform").forGetter(FusionRecipe::transform)
    ).apply(instance, FusionRecipe::new));

    // Ingredients are sent over the network as direct item sets.
    private static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> INGREDIENT_STREAM_CODEC =
            Ingredient.CONTENTS_STREAM_CODEC.map(
                    Function.identity(),
                    ingredient -> Ingredient.of(HolderSet.direct(ingredient.items().toList())));

    /**
     * Writes the catalyst, catalyst count, ingredient count, each ingredient, energy, tier as one
     * byte, result and optional transform, and the decoder below must read them in exactly this
     * order. The tier fits in a byte because the constructor limits it to 0 to 3.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FusionRecipe> STREAM_CODEC = StreamCodec.of(
            (buffer, recipe) -> {
                INGREDIENT_STREAM_CODEC.encode(buffer, recipe.catalyst);
                buffer.writeVarInt(recipe.catalystCount);
                buffer.writeVarInt(recipe.ingredients.size());
                for (Ingredient ingredient : recipe.ingredients) {
                    INGREDIENT_STREAM_CODEC.encode(buffer, ingredient);
                }
                buffer.writeVarLong(recipe.energy);
                buffer.writeByte(recipe.tier);
                ItemStackTemplate.STREAM_CODEC.encode(buffer, recipe.resultTemplate);
                ByteBufCodecs.optional(FusionTransform.STREAM_CODEC).encode(buffer, recipe.transform);
            },
            buffer -> {
                Ingredient catalyst = INGREDIENT_STREAM_CODEC.decode(buffer);
                int catalystCount = buffer.readVarInt();
                int size = buffer.readVarInt();
                // The count is checked before the list is allocated, so an out-of-range value from
                // the buffer fails here instead of sizing an ArrayList.
                if (size < 1 || size > 64) {
                    throw new IllegalArgumentException("Invalid fusion ingredient count");
                }
                List<Ingredient> ingredients = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    ingredients.add(INGREDIENT_STREAM_CODEC.decode(buffer));
                }
                long energy = buffer.readVarLong();
                int tier = buffer.readByte();
                ItemStackTemplate result = ItemStackTemplate.STREAM_CODEC.decode(buffer);
                // The decoder reads the catalyst count, energy and tier without checking them; the
                // constructor validates them and throws on bad values.
                return new FusionRecipe(catalyst, catalystCount, ingredients, energy, tier, result,
                        ByteBufCodecs.optional(FusionTransform.STREAM_CODEC).decode(buffer));
            });

    /**
     * Convenience form for recipes with no transform.
     */
    public FusionRecipe(Ingredient catalyst, int catalystCount,
                        List<Ingredient> ingredients, long energy, int tier,
                        ItemStackTemplate resultTemplate) {
        this(catalyst, catalystCount, ingredients, energy, tier, resultTemplate, Optional.empty());
    }

    public FusionRecipe(Ingredient catalyst, int catalystCount,
                        List<Ingredient> ingredients, long energy, int tier,
                        ItemStackTemplate resultTemplate,
                        Optional<FusionTransform> transform) {
        // The list is copied before validation, so the size that is checked is the size of the
        // list that is stored. requireNonNull makes callers pass Optional.empty() rather than
        // null.
        ingredients = List.copyOf(ingredients);
        Objects.requireNonNull(transform);
        // These bounds match the codec: catalyst count 1 to 64, 1 to 64 ingredients, positive
        // energy, tier 0 to 3, and a non-null result whose count is at least 1.
        if (catalystCount < 1 || catalystCount > 64 || ingredients.isEmpty() || ingredients.size() > 64
                || energy <= 0L || tier < 0 || tier >= 4
                || resultTemplate == null || resultTemplate.count() < 1) {
            throw new IllegalArgumentException("Invalid fusion recipe");
        }
        this.catalyst = catalyst;
        this.catalystCount = catalystCount;
        this.ingredients = ingredients;
        this.energy = energy;
        this.tier = tier;
        this.resultTemplate = resultTemplate;
        this.transform = transform;
    }

    /**
     * Returns the injector–ingredient assignment, or null when the input does not match this recipe.
     */
    public int[] matching(FusionInput input) {
        // The cheap checks come first. The injector count must equal the ingredient count exactly,
        // and the catalyst stack must hold at least catalystCount items, so a recipe needing 2
        // rejects a stack of 1.
        if (input.injectors().size() != ingredients.size()
                || input.catalyst().getCount() < catalystCount
                || !catalyst.test(input.catalyst())) {
            return null;
        }

        // When there is a transform, it must also accept the catalyst.
        if (transform.isPresent() && !transform.get().accepts(input.catalyst())) {
            return null;
        }

        int size = ingredients.size();
        // The matrix is square because the injector count already equals the ingredient count.
        // Rows are ingredients, columns are injectors, and a cell is true when that ingredient
        // accepts that injector's stack.
        boolean[][] matrix = new boolean[size][size];
        for (int injector = 0; injector < size; injector++) {
            // Every injector must reach the recipe tier; a tier 2 recipe rejects an injector of
            // tier 1 even if its item would match.
            if (input.tiers().get(injector) < tier) {
                return null;
            }

            ItemStack stack = input.injectors().get(injector);
            for (int ingredient = 0; ingredient < size; ingredient++) {
                matrix[ingredient][injector] = ingredients.get(ingredient).test(stack);
            }
        }
        // The matcher sees only the boolean matrix, so which item fills which ingredient is
        // decided entirely from the tests above.
        return DraconicNext.core().matchFusionIngredients(matrix);
    }

    @Override
    public boolean matches(FusionInput input, Level level) {
        // The assignment is discarded here; only whether one exists matters.
        return matching(input) != null;
    }

    @Override
    public net.minecraft.world.item.ItemStack assemble(FusionInput input) {
        // With a transform, a fresh stack from the template is passed to it together with the
        // catalyst. Without one, the fresh template stack itself is returned.
        return transform
                .map(t -> t.apply(input.catalyst(), resultTemplate.create()))
                .orElseGet(resultTemplate::create);
    }

    /** Whether the transform keeps the given stack. */
    public boolean keeps(net.minecraft.world.item.ItemStack stack) {
        // Always false when the recipe has no transform.
        return transform.isPresent() && transform.get().keeps(stack);
    }

    public net.minecraft.world.item.ItemStack result() {
        // A new stack is created on each call, so callers can change it without affecting the
        // template.
        return resultTemplate.create();
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public RecipeSerializer<FusionRecipe> getSerializer() {
        return DraconicNext.content().fusionSerializer.get();
    }

    @Override
    public RecipeType<FusionRecipe> getType() {
        return DraconicNext.content().fusionType.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}

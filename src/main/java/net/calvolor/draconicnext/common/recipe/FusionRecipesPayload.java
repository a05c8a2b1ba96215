/*
 * Carries every fusion recipe from the server to one client. send collects the level's fusion-type
 * recipes with their ids, caps the list at MAX_RECIPES and passes the payload to the platform
 * layer. On receipt, handle stores the list in SyncedFusionRecipes. The codec writes a count
 * followed by key and recipe pairs, using FusionRecipe's stream codec for each recipe.
 */
package net.calvolor.draconicnext.common.recipe;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.calvolor.draconicnext.common.DraconicNext;

public record FusionRecipesPayload(List<RecipeHolder<FusionRecipe>> recipes)
        implements CustomPacketPayload {

    /**
     * The limit applies on both sides: send truncates to it and the decoder rejects any larger
     * count.
     */
    public static final int MAX_RECIPES = 8192;

    public static final Type<FusionRecipesPayload> TYPE =
            new Type<>(DraconicNext.id("fusion_recipes"));

    private static final StreamCodec<ByteBuf, ResourceKey<Recipe<?>>> KEY_CODEC =
            ResourceKey.streamCodec(Registries.RECIPE);

    public static final StreamCodec<RegistryFriendlyByteBuf, FusionRecipesPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.recipes.size());
                        for (RecipeHolder<FusionRecipe> recipe : payload.recipes) {
                            KEY_CODEC.encode(buffer, recipe.id());
                            FusionRecipe.STREAM_CODEC.encode(buffer, recipe.value());
                        }
                    },
                    buffer -> {
                        int count = buffer.readVarInt();
                        // Negative or oversized counts are rejected before any list is allocated.
                        if (count < 0 || count > MAX_RECIPES) {
                            throw new IllegalArgumentException("Invalid fusion recipe count " + count);
                        }

                        List<RecipeHolder<FusionRecipe>> recipes = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            recipes.add(new RecipeHolder<>(
                                    KEY_CODEC.decode(buffer),
                                    FusionRecipe.STREAM_CODEC.decode(buffer)));
                        }
                        return new FusionRecipesPayload(recipes);
                    });

    public FusionRecipesPayload {
        // The list is stored as an immutable copy, so the caller's list can change without
        // affecting the payload.
        recipes = List.copyOf(recipes);
    }

    @Override
    public Type<FusionRecipesPayload> type() {
        return TYPE;
    }

    public static void send(ServerPlayer player) {
        RecipeType<FusionRecipe> type = DraconicNext.content().fusionType.get();
        List<RecipeHolder<FusionRecipe>> recipes = new ArrayList<>();
        for (RecipeHolder<?> holder : player.level().recipeAccess().getRecipes()) {
            // The type check selects fusion recipes, and the pattern match gives the typed value
            // needed to build a RecipeHolder of FusionRecipe.
            if (holder.value().getType() == type && holder.value() instanceof FusionRecipe recipe) {
                recipes.add(new RecipeHolder<>(holder.id(), recipe));
            }
        }

        if (recipes.size() > MAX_RECIPES) {
            // Truncating keeps the sent count within what the client's decoder accepts, which
            // would otherwise throw. Which recipes are dropped depends on the order returned by
            // getRecipes.
            recipes = recipes.subList(0, MAX_RECIPES);
        }

        DraconicNext.platform().sendToPlayer(player, new FusionRecipesPayload(recipes));
    }

    public static void handle(FusionRecipesPayload payload) {
        SyncedFusionRecipes.accept(payload.recipes);
    }
}

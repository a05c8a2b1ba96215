/*
 * Checks that fusion recipes on the shared test server reach the client side, both when the player
 * joins and after the reload command. serverFusionRecipes builds the server's fusion recipes keyed
 * by id string, which are compared with the list SyncedFusionRecipes holds. items turns an
 * ingredient into item names so catalysts and ingredients compare by value. The reload test writes
 * a custom recipe into a world data pack, empties the recipe manager and runs the command. It then
 * checks that the count grows by one, a built-in recipe is back and one sync reaches the listener.
 * A run with permission level 2 sends nothing, and deleting the file brings back the base count.
 */
package net.calvolor.draconicnext.common.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.core.Holder;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.junit.jupiter.api.Test;

/**
 * `/de_reload_custom_fusion` reloads the recipes (with those of the world's data packs); players receive the fusion
 * recipes on joining and after a reload.
 */
class FusionRecipeSyncJobTest {

    /**
     * Only FusionRecipe values are kept; Collectors.toMap throws IllegalStateException if two
     * holders share an id string.
     */
    private static Map<String, FusionRecipe> serverFusionRecipes() {
        return TestServer.get().getRecipeManager().getRecipes().stream()
                .filter(holder -> holder.value() instanceof FusionRecipe)
                .collect(Collectors.toMap(holder -> holder.id().identifier().toString(), holder -> (FusionRecipe) holder.value()));
    }

    /**
     * Keeps the ingredient's own order, so two lists are equal only for the same items in the same
     * order.
     */
    private static List<String> items(Ingredient ingredient) {
        return ingredient.items().map(Holder::value).map(Object::toString).toList();
    }

    @Test
    void theJoinedPlayerHoldsTheServersFusionRecipes() {
        TestServer.player();
        TestServer.tick(1); // the client runs its received payloads on its own tick
        Map<String, FusionRecipe> server = serverFusionRecipes();
        // 36 upgrades plus 11 tier-ups make 47.
        assertEquals(47, server.size(), "36 upgrades and 11 tier-ups");
        List<RecipeHolder<FusionRecipe>> client = SyncedFusionRecipes.get();
        // Only the id sets are compared here; the loop below compares each recipe field by field.
        assertEquals(server.keySet(), client.stream().map(h -> h.id().identifier().toString()).collect(Collectors.toSet()));
        for (RecipeHolder<FusionRecipe> holder : client) {
            FusionRecipe sent = holder.value(), original = server.get(holder.id().identifier().toString());
            assertEquals(original.energy(), sent.energy());
            assertEquals(original.tier(), sent.tier());
            assertEquals(original.transform(), sent.transform());
            assertEquals(items(original.catalyst()), items(sent.catalyst()));
            assertEquals(original.ingredients().stream().map(FusionRecipeSyncJobTest::items).toList(),
                    sent.ingredients().stream().map(FusionRecipeSyncJobTest::items).toList());
            // Compared by item only, not by count or components.
            assertEquals(original.result().getItem(), sent.result().getItem());
        }
    }

    @Test
    void theReloadCommandReadsTheRecipesAnewAndSendsThem() throws IOException {
        StandinServer server = TestServer.get();
        TestServer.tick(1); // what the client was sent before is handled
        List<Integer> received = new ArrayList<>();
        // Records the size of each list the listener is given, so received shows both how many
        // syncs arrived and how large each was.
        SyncedFusionRecipes.listen(recipes -> received.add(recipes.size()));
        // Under the game directory's world/datapacks, so the file is a world data pack named
        // custom; its path gives the recipe id draconicnext:custom_fusion.
        Path custom = TestServer.gameDir().resolve("world/datapacks/custom/data/draconicnext/recipe/custom_fusion.json");
        Files.createDirectories(custom.getParent());
        Files.writeString(custom, """
                {"type": "draconicnext:fusion", "catalyst": "minecraft:book", "ingredients": ["minecraft:glass"],
                 "energy": 1000, "tier": "basic", "result": {"id": "minecraft:enchanted_book"}}""");

        // Emptying the manager first means every recipe counted afterwards comes from the reload.
        server.getRecipeManager().replaceRecipes(List.of());
        assertEquals(1, server.runCommand("de_reload_custom_fusion"));
        TestServer.tick(1);
        // The 47 built-in fusion recipes plus the custom one.
        assertEquals(48, serverFusionRecipes().size());
        assertEquals(1000L, serverFusionRecipes().get("draconicnext:custom_fusion").energy());
        // A built-in recipe looked up by key must be present again after the manager was emptied.
        assertTrue(server.getRecipeManager().byKey(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.RECIPE, DraconicNext.id("dislocator_clone"))).isPresent());
        // Exactly one sync, carrying all 48 recipes.
        assertEquals(List.of(48), received, "the player is sent the reloaded recipes");

        // A source with permission level 2 gets 0 back, so the command needs a level above 2.
        int refused = server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withPermission(2), "de_reload_custom_fusion");
        assertEquals(0, refused, "only admins reload");
        TestServer.tick(1);
        // The refused run sent no further recipes to the player.
        assertEquals(List.of(48), received);
        Files.delete(custom);
        // With the file gone the reload drops back to the 47 built-in recipes.
        assertEquals(1, server.runCommand("de_reload_custom_fusion"));
        assertEquals(47, serverFusionRecipes().size());
    }
}

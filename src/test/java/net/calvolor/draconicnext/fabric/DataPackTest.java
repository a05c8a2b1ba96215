/*
 * Runs against the shared server from TestServer and checks that the mod's data-driven content
 * resolves through the server's registries. The first test looks up each of the mod's damage types
 * and the vanilla fortune enchantment; the second checks a fusion recipe, an item tag and the
 * vanilla damage-type tags, once after start and again after a resource reload.
 */
package net.calvolor.draconicnext.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.CustomArrow;
import net.calvolor.draconicnext.common.guardian.GuardianDamage;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.common.world.WorldContent;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

/** The data packs on the class path are loaded by the server's start and its reloads. */
class DataPackTest {
    @Test
    void theModsDamageTypesResolveThroughTheServersRegistries() {
        ServerLevel level = TestServer.get().overworld();
        List<ResourceKey<DamageType>> named = List.of(GuardianDamage.GUARDIAN, GuardianDamage.GUARDIAN_LASER,
                GuardianDamage.GUARDIAN_PROJECTILE, GuardianDamage.CRYSTAL_MOVED, WorldContent.ISLAND_IMPLOSION,
                CustomArrow.ENERGY_DAMAGE, CustomArrow.SHOCK_DAMAGE,
                ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id("reactor_explosion")));
        for (ResourceKey<DamageType> key : named) {
            // lookupOrThrow and getOrThrow throw if a key is missing, so an unregistered damage
            // type fails the test here.
            DamageType type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key).value();
            // Each type's message id is the mod prefix followed by its key's path.
            assertEquals("draconicnext." + key.identifier().getPath(), type.msgId());
        }
        // A source built with null for both entity arguments still carries the laser type's
        // message id.
        assertEquals("draconicnext.guardian_laser", GuardianDamage.source(level, GuardianDamage.GUARDIAN_LASER, null, null).getMsgId());
        // Vanilla enchantment data is loaded too: fortune reports a maximum level of 3.
        assertEquals(3, level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE).value().getMaxLevel());
    }

    @Test
    void recipesAndTagsAreLoadedAtStartAndAgainOnReload() {
        StandinServer server = TestServer.get();
        ServerLevel level = server.overworld();
        ResourceKey<Recipe<?>> axe = ResourceKey.create(Registries.RECIPE, DraconicNext.id("draconic_axe"));
        ItemStack heart = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("dragon_heart")));
        TagKey<Item> persistent = TagKey.create(Registries.ITEM, DraconicNext.id("persistent_drops"));
        // Pass 0 checks the state left by start; pass 1 first reloads the selected packs and
        // joins, so the checks run only after the reload has finished.
        for (int load = 0; load < 2; load++) {
            if (load == 1) server.reloadResources(server.getPackRepository().getSelectedIds()).join();
            assertInstanceOf(FusionRecipe.class, level.recipeAccess().byKey(axe).map(RecipeHolder::value).orElseThrow());
            assertTrue(heart.is(persistent));
            // Explosion damage must carry the explosion tag and generic damage must not, which
            // shows the tag is bound to specific types.
            assertTrue(level.damageSources().explosion(null, null).is(DamageTypeTags.IS_EXPLOSION));
            assertFalse(level.damageSources().generic().is(DamageTypeTags.IS_EXPLOSION));
        }
    }
}

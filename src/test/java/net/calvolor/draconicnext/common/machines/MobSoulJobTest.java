/*
 * Kills thousands of mobs at one spot with different weapons and damage sources, then counts mob
 * soul items on the ground around that spot. Soul drops are random, so with KILLS kills a small
 * per-kill chance yields several souls, and the assertions use bounds rather than exact counts.
 * setUp puts the player in survival 10 blocks from the kill spot. tearDown empties the hand and
 * discards souls and experience orbs in the counted box, so each test starts with none there. One
 * test checks a plain stick before and after adding the Reaper enchantment; another expects no
 * souls for an empty reaper level, a kill without a player, or a boss.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mob souls, dropped through LivingEntitySoulMixin when a player kills a mob with a reaper weapon. */
class MobSoulJobTest {
    /**
     * Base X of the kill spot at (X + 0.5, 64, 0.5).
     */
    private static final int X = 700_300;
    /** Enough kills that a draconic sword (reaper 2: about 1 in 300 a kill) drops souls all but surely. */
    private static final int KILLS = 6_000;

    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        if (player.level() != level) {
            player.teleport(new TeleportTransition(level, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }
        player.setGameMode(GameType.SURVIVAL);
        // 10 blocks from the kill spot, well out of item pickup reach, so dropped souls stay on
        // the ground to be counted.
        player.teleportTo(X + 0.5, 64, 10.5);
    }

    @AfterEach
    void tearDown() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        souls().forEach(Entity::discard);
        // Orbs from the kills lie in the same box and are cleared too.
        level.getEntitiesOfClass(ExperienceOrb.class, new AABB(X - 2, 60, -2, X + 3, 70, 3)).forEach(Entity::discard);
    }

    @Test
    void reaperWeaponKillsDropSoulsOfTheMob() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DraconicNext.content().items.get("draconic_sword").get()));
        // playerAttack credits each kill to the player holding the sword.
        killAll(EntityTypes.ENDERMAN, level.damageSources().playerAttack(player));
        List<ItemEntity> souls = souls();
        // At about 1 in 300, 6000 kills give 20 souls on average; the bounds 3 to 60 allow for
        // chance both ways.
        assertTrue(souls.size() >= 3 && souls.size() <= 60, souls.size() + " souls from " + KILLS + " kills");
        for (ItemEntity soul : souls) {
            // Each soul records the mob it came from.
            assertEquals(EntityTypes.ENDERMAN, MobSoulItem.entityType(soul.getItem()));
        }
    }

    /** The mod's Reaper enchantment adds its level: a stick (no reaper level of its own) drops souls once enchanted. */
    @Test
    void theReaperEnchantmentMakesAnyWeaponReap() {
        ItemStack stick = new ItemStack(Items.STICK);
        player.setItemInHand(InteractionHand.MAIN_HAND, stick);
        killAll(EntityTypes.ENDERMAN, level.damageSources().playerAttack(player));
        // The plain stick has no reaper level, so the first batch gives nothing.
        assertEquals(List.of(), souls());
        // The enchantment list starts empty, takes Reaper at level 3 from the registry, and is set
        // on the stick's stack.
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(MachinesContent.REAPER), 3);
        stick.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        killAll(EntityTypes.ENDERMAN, level.damageSources().playerAttack(player));
        assertTrue(souls().size() >= 3, souls().size() + " souls from " + KILLS + " kills");
    }

    /** No reaper level, no killing player, or a boss: no soul, however many die. */
    @Test
    void noSoulWithoutAReaperPlayerKillOrFromABoss() {
        // Kills before the sword is given.
        killAll(EntityTypes.ENDERMAN, level.damageSources().playerAttack(player));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DraconicNext.content().items.get("draconic_sword").get()));
        // A generic damage source has no killing player.
        killAll(EntityTypes.ENDERMAN, level.damageSources().generic());
        // The ender dragon counts as a boss, so even sword kills give nothing.
        killAll(EntityTypes.ENDER_DRAGON, level.damageSources().playerAttack(player));
        assertEquals(List.of(), souls());
    }

    /**
     * Each mob is spawned at the kill spot, hit once for Float.MAX_VALUE so it dies at once, then
     * discarded; whatever it dropped on death stays behind.
     */
    private void killAll(EntityType<? extends LivingEntity> type, DamageSource source) {
        for (int i = 0; i < KILLS; i++) {
            LivingEntity mob = type.create(level, EntitySpawnReason.COMMAND);
            mob.snapTo(X + 0.5, 64, 0.5);
            level.addFreshEntity(mob);
            mob.hurtServer(level, source, Float.MAX_VALUE);
            mob.discard();
        }
    }

    private List<ItemEntity> souls() {
        // A 5 by 10 by 5 box around the kill spot, filtered to mob soul items only.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(X - 2, 60, -2, X + 3, 70, 3),
                entity -> entity.getItem().is(MachinesContent.get().mobSoulItem.get()));
    }
}

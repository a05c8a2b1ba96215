/*
 * Runs the armour against the shared server player from TestServer. wear() dresses that player in
 * a full four-piece set of one tier, with each piece charged to capacity. Each test then ticks the
 * server, sends a toggle or hurts the player, and reads the results through stored() and points(),
 * which sum energy and shield points over the four slots. Because every test uses the same player,
 * takeOff() runs after each one to strip the armour, clear the shield toggle, entropy and
 * emergency cooldown, and restore health.
 */
package net.calvolor.draconicnext.common.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The armour's shield (PlayerArmorMixin), last stand (LivingEntityArmorMixin), toggles, flight and respawn. */
class ArmorJobTest {
    /**
     * SLOTS and PIECES are parallel arrays. Index i pairs an equipment slot with an item id
     * suffix, so index 1 gives CHEST and "chest", and wear("draconic") puts draconic_chest into
     * the chest slot.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] PIECES = {"helm", "chest", "legs", "boots"};

    /**
     * Resets the shared player so that armour, toggles and damage from one test do not carry into
     * the next.
     */
    @AfterEach
    void takeOff() {
        ServerPlayer player = TestServer.player();
        for (EquipmentSlot slot : SLOTS) player.setItemSlot(slot, ItemStack.EMPTY);
        ArmorPlayer.of(player).de$setShieldsDisabled(false);
        ArmorPlayer.of(player).de$setEntropy(0.0F);
        ArmorPlayer.of(player).de$setEmergencyCooldown(0);
        // One tick lets the server process the now bare slots before health is restored.
        TestServer.tick(1);
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void theShieldRechargesFromEnergyAndAbsorbsHits() {
        ServerPlayer player = wear("draconic");
        long before = stored(player);
        // Forty ticks give the shield time to charge from the pieces' energy, so both the points
        // and the drop in stored energy can be checked.
        TestServer.tick(40);
        float points = points(player);
        // The message reports whether the player is still alive and in its level, in case the
        // shield never charged.
        assertTrue(points > 0.0F, "removed=" + player.isRemoved() + " level=" + player.level() + " in level="
                + player.level().getAllEntities().contains(player) + " dead=" + player.isDeadOrDying());
        assertTrue(stored(player) < before);

        // Clears the post-hit immunity window, so hurtServer is not ignored.
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 6.0F);

        // Health stays full only if the shield absorbed all 6 damage, which it pays for in points
        // and entropy.
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(points(player) < points);
        assertTrue(ArmorPlayer.of(player).de$entropy() > 0.0F);
    }

    @Test
    void toggledOffShieldsLetHitsThrough() {
        ServerPlayer player = wear("draconic");
        TestServer.tick(40);
        // The toggle travels as a client packet, so the next tick is needed for the server to
        // receive and apply it.
        ClientPlayNetworking.send(ArmorActionPayload.of(ArmorActionPayload.Action.TOGGLE_SHIELDS));
        TestServer.tick(1);
        assertTrue(ArmorPlayer.of(player).de$shieldsDisabled());

        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 6.0F);
        // With shields off, the full 6 damage reaches health; the float comparison allows a small
        // tolerance.
        assertEquals(player.getMaxHealth() - 6.0F, player.getHealth(), 1.0e-4);
    }

    @Test
    void lastStandSpendsEnergyToSurviveALethalHit() {
        ServerPlayer player = wear("draconic");
        // Shields are off so the 1000 damage skips the shield and reaches the lethal-hit handling.
        ArmorPlayer.of(player).de$setShieldsDisabled(true);
        long before = stored(player);
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 1000.0F);

        // The player survives on exactly 1 health, and the set's stored energy paid for it.
        assertEquals(1.0F, player.getHealth());
        assertTrue(stored(player) < before);

        // With the set's energy gone nothing saves the player.
        for (EquipmentSlot slot : SLOTS) EquipmentEnergy.set(player.getItemBySlot(slot), 0L);
        // Called directly rather than through another hit, so the player is not actually killed;
        // false means nothing saved them.
        assertFalse(ArmorHandler.onLethal(player, player.damageSources().generic()));
        // Restores health so the shared player is alive for later tests.
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void draconicChestGrantsFlightAndTakingItOffRemovesIt() {
        ServerPlayer player = wear("draconic");
        // Flight is granted on a server tick after the chest is worn, not at the moment it is
        // equipped.
        TestServer.tick(1);
        assertTrue(player.getAbilities().mayfly);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        TestServer.tick(1);
        assertFalse(player.getAbilities().mayfly);
    }

    @Test
    void shieldStateCarriesOverToTheRespawnedPlayer() {
        ServerPlayer player = wear("wyvern");
        ArmorPlayer.of(player).de$setShieldsDisabled(true);
        ArmorPlayer.of(player).de$setEntropy(0.5F);
        ArmorPlayer.of(player).de$setEmergencyCooldown(100);

        // restoreFrom with true copies everything, as when leaving the End; with false it behaves
        // as a death respawn.
        ServerPlayer alive = fresh();
        alive.restoreFrom(player, true);
        assertTrue(ArmorPlayer.of(alive).de$shieldsDisabled());
        assertEquals(0.5F, ArmorPlayer.of(alive).de$entropy());
        assertEquals(100, ArmorPlayer.of(alive).de$emergencyCooldown());

        ServerPlayer respawned = fresh();
        // On a death respawn the shield toggle survives but entropy drops back to 0.
        respawned.restoreFrom(player, false);
        assertTrue(ArmorPlayer.of(respawned).de$shieldsDisabled());
        assertEquals(0.0F, ArmorPlayer.of(respawned).de$entropy());
    }

    // ---- helpers

    private static ServerPlayer fresh() {
        // A new player with a random id, built but never added to the level, used only as the
        // target of restoreFrom.
        return new ServerPlayer(TestServer.get(), TestServer.get().overworld(), new GameProfile(UUID.randomUUID(), "Other"));
    }

    /**
     * Puts the player in survival with no flight or invulnerability and full health, so shield,
     * damage and flight checks start from a known state.
     */
    private static ServerPlayer wear(String tier) {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().invulnerable = false;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.invulnerableTime = 0;
        player.setHealth(player.getMaxHealth());
        for (int i = 0; i < 4; i++) {
            // The item id is the tier and the piece joined by an underscore, for example
            // "wyvern_helm".
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(tier + "_" + PIECES[i])));
            DraconicArmorItem item = (DraconicArmorItem) stack.getItem();
            // Each piece starts full, so every test can watch energy fall.
            EquipmentEnergy.set(stack, item.capacity(stack));
            player.setItemSlot(SLOTS[i], stack);
        }
        return player;
    }

    /**
     * Casts each slot's item to DraconicArmorItem, so all four slots must hold this armour when it
     * is called.
     */
    private static long stored(ServerPlayer player) {
        long sum = 0;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            sum += ((DraconicArmorItem) stack.getItem()).stored(stack);
        }
        return sum;
    }

    /**
     * Total shield points over the four slots.
     */
    private static float points(ServerPlayer player) {
        float sum = 0;
        for (EquipmentSlot slot : SLOTS) sum += DraconicArmorItem.shield(player.getItemBySlot(slot)).points();
        return sum;
    }
}

/*
 * Tests the server's handling of ToolActionPayload. Each test puts a tool in the shared player's
 * selected slot and sends payloads through the client networking API. It ticks the server once so
 * the server has handled each payload, then reads settings back from the same held stack. The
 * tests cover field clamping, separate values per profile, profile names, area and depth cycling,
 * the junk filter menu, and how upgrade levels are read from JSON.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** Tool settings changed through ToolActionPayload (the server side of the config screens and hot keys). */
class ToolConfigJobTest {

    @Test
    void fieldsAreSetClampedAndKeptPerProfile() {
        ServerPlayer player = player();
        ItemStack pick = hold(player, "draconic_pick");
        // The pick's own upper limit for dig area, used to check clamping.
        int max = ((ToolItem) pick.getItem()).maxDigRadius(pick);

        send(new ToolActionPayload(ToolActionPayload.Action.SET_FIELD, "digAOE", 1));
        assertEquals(1, ConfigurableItem.integer(pick, "digAOE"));
        // An out-of-range 99 is clamped to the pick's maximum rather than refused.
        send(new ToolActionPayload(ToolActionPayload.Action.SET_FIELD, "digAOE", 99));
        assertEquals(max, ConfigurableItem.integer(pick, "digAOE"));

        // Profile 1 has its own digAOE, still 0, so values are kept separately for each profile.
        send(new ToolActionPayload(ToolActionPayload.Action.NEXT_PROFILE));
        assertEquals(1, ConfigurableItem.config(pick).selected());
        assertEquals(0, ConfigurableItem.integer(pick, "digAOE"));
        send(new ToolActionPayload(ToolActionPayload.Action.RENAME_PROFILE, "Tunnel", 0));
        // A 33-character name is refused and leaves "Tunnel" in place.
        send(new ToolActionPayload(ToolActionPayload.Action.RENAME_PROFILE, "x".repeat(33), 0));
        assertEquals("Tunnel", ConfigurableItem.config(pick).name(1));
        // Three more steps from profile 1 come back to 0, so the cycle wraps. Profile 0 still
        // holds its clamped maximum.
        for (int i = 0; i < 3; i++) send(new ToolActionPayload(ToolActionPayload.Action.NEXT_PROFILE));
        assertEquals(0, ConfigurableItem.config(pick).selected());
        assertEquals(max, ConfigurableItem.integer(pick, "digAOE"));
    }

    @Test
    void areaKeysCycleTheHeldToolsDigAreaAndDepth() {
        ServerPlayer player = player();
        ItemStack pick = hold(player, "draconic_pick");
        // The value picks the setting: 0 steps the dig area and 1 steps the dig depth. The depth
        // step leaves the area at 1.
        send(new ToolActionPayload(ToolActionPayload.Action.CYCLE_DIG_AOE, "", 0));
        assertEquals(1, ConfigurableItem.integer(pick, "digAOE"));
        send(new ToolActionPayload(ToolActionPayload.Action.CYCLE_DIG_AOE, "", 1));
        assertEquals(2, ConfigurableItem.integer(pick, "digDepth"));
        assertEquals(1, ConfigurableItem.integer(pick, "digAOE"));

        ItemStack sword = hold(player, "draconic_sword");
        double before = ConfigurableItem.value(sword, "attackAOE");
        send(new ToolActionPayload(ToolActionPayload.Action.CYCLE_ATTACK_AOE, "", 0));
        // Only a change in the attack area is checked, not its new value.
        assertEquals(false, before == ConfigurableItem.value(sword, "attackAOE"));
    }

    @Test
    void junkFilterMenuOpensForMiningToolsOnly() {
        ServerPlayer player = player();
        hold(player, "draconic_axe");
        send(new ToolActionPayload(ToolActionPayload.Action.OPEN_JUNK_FILTER));
        // Holding an axe leaves the player's inventory menu open, so no junk filter menu was
        // opened.
        assertEquals(player.inventoryMenu, player.containerMenu);
        hold(player, "draconic_pick");
        send(new ToolActionPayload(ToolActionPayload.Action.OPEN_JUNK_FILTER));
        assertInstanceOf(JunkFilterMenu.class, player.containerMenu);
        // The menu is closed so it does not stay open on the shared player for later tests.
        player.closeContainer();
    }

    @Test
    void upgradesSavedUnderTheirLangKeyReadBack() {
        // Upgrade levels are read under their keys, here "digAOE" and "rf_cap".
        ToolData.Upgrades upgrades = ToolData.Upgrades.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"digAOE\": 2, \"rf_cap\": 1}")).getOrThrow();
        assertEquals(2, upgrades.level(ToolUpgrade.DIG_AOE));
        assertEquals(1, upgrades.level(ToolUpgrade.RF_CAPACITY));
    }

    // ---- helpers

    private static void send(ToolActionPayload payload) {
        // Sends as the client would, then ticks once so the server has handled the payload before
        // the caller asserts.
        ClientPlayNetworking.send(payload);
        TestServer.tick(1);
    }

    private static ServerPlayer player() {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        player.closeContainer();
        player.getInventory().clearContent();
        return player;
    }

    /**
     * Puts a new stack in the selected slot and returns the main-hand item. Callers read settings
     * from this stack after the server has changed them.
     */
    private static ItemStack hold(ServerPlayer player, String id) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        return player.getMainHandItem();
    }
}

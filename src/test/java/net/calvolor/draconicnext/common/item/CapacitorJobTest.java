/*
 * Tests the capacitor items and the creative RF source on the overworld around x 101600, using the
 * shared player. cycle sneak-uses the capacitor held in slot 0, which setUp makes the selected
 * slot, to step its mode: 0 off, 1 worn and held items, 2 the hotbar as well, 3 the whole
 * inventory, then back to 0. After each step two ticks let the capacitor charge the magnets that
 * the test places in hotbar and main-inventory slots. The last test checks that the source fills
 * an infuser on each of its six sides.
 */
package net.calvolor.draconicnext.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Capacitors (charge modes cycled by sneak-use, gear in the inventory charged in the active mode) and the creative RF source. */
class CapacitorJobTest {
    private static final int X = 101600;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        // A cleared inventory with slot 0 selected means the capacitor placed there is the
        // main-hand item that cycle uses.
        player.getInventory().clearContent();
        player.getInventory().setSelectedSlot(0);
        player.snapTo(X + 0.5, 100, 10.5);
    }

    @AfterEach
    void tearDown() {
        // Sneaking is released again in case an assertion failed inside cycle.
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
    }

    private static ItemStack stack(String id) {
        return new ItemStack(DraconicNext.content().items.get(id).get());
    }

    private static long energy(ItemStack stack) {
        // Assumes the stack's item is an EnergyItem.
        return ((EnergyItem) stack.getItem()).energy(stack).amount();
    }

    /** Sneak-use with the capacitor in the main hand: the next mode. */
    private void cycle(ItemStack capacitor) {
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, capacitor.getItem().use(level, player, InteractionHand.MAIN_HAND));
        player.setShiftKeyDown(false);
    }

    @Test
    void eachModeChargesMoreOfTheInventory() {
        ItemStack capacitor = stack("wyvern_capacitor");
        ((EnergyItem) capacitor.getItem()).energy(capacitor).insert(5_000_000, false);
        ItemStack hotbar = stack("magnet_basic");
        ItemStack inventory = stack("magnet_basic");
        player.getInventory().setItem(0, capacitor);
        // Slot 3 lies in the hotbar (slots 0 to 8) and slot 20 in the main inventory.
        player.getInventory().setItem(3, hotbar);
        player.getInventory().setItem(20, inventory);
        CapacitorItem item = (CapacitorItem) capacitor.getItem();
        // In mode 0 nothing is charged and the capacitor has no glint.
        TestServer.tick(2);
        assertEquals(0, energy(hotbar));
        assertFalse(item.isFoil(capacitor));

        cycle(capacitor); // 1: worn and held only
        assertEquals(1, item.mode(capacitor));
        assertTrue(item.isFoil(capacitor));
        TestServer.tick(2);
        // Mode 1 leaves the hotbar magnet empty.
        assertEquals(0, energy(hotbar));
        cycle(capacitor); // 2: and the hotbar
        TestServer.tick(2);
        // Mode 2 charges the hotbar magnet, and the one in slot 20 stays empty until mode 3.
        assertTrue(energy(hotbar) > 0);
        assertEquals(0, energy(inventory));
        cycle(capacitor); // 3: the whole inventory
        TestServer.tick(2);
        assertTrue(energy(inventory) > 0);
        // No energy is made or lost: if the magnets took 100 and 200, the capacitor holds
        // 4,999,700.
        assertEquals(5_000_000 - energy(hotbar) - energy(inventory), energy(capacitor));
        cycle(capacitor); // back to 0: off
        // A fourth step wraps mode 3 back to 0.
        assertEquals(0, item.mode(capacitor));
        // Without sneaking, use does nothing.
        assertEquals(InteractionResult.PASS, capacitor.getItem().use(level, player, InteractionHand.MAIN_HAND));
    }

    @Test
    void theCreativeCapacitorGivesWithoutRunningDry() {
        ItemStack capacitor = stack("creative_capacitor");
        ItemStack gear = stack("magnet_basic");
        player.getInventory().setItem(0, capacitor);
        player.getInventory().setItem(1, gear);
        // Two steps reach mode 2, which covers the magnet in hotbar slot 1.
        cycle(capacitor);
        cycle(capacitor);
        long before = energy(capacitor);
        TestServer.tick(2);
        assertTrue(energy(gear) > 0);
        // The magnet gains energy while the creative capacitor's amount stays the same.
        assertEquals(before, energy(capacitor));
    }

    @Test
    void creativeSourcePushesToEverySide() {
        BlockPos source = new BlockPos(X + 20, 100, 10);
        Block infuser = DraconicNext.content().blocks.get("energy_infuser").get();
        level.setBlockAndUpdate(source, DraconicNext.content().blocks.get("creative_rf_source").get().defaultBlockState());
        // An energy infuser goes on each of the six sides of the source.
        for (Direction side : Direction.values()) level.setBlockAndUpdate(source.relative(side), infuser.defaultBlockState());
        TestServer.tick(2);
        for (Direction side : Direction.values()) {
            // The side's name in the message shows which side was left uncharged.
            assertTrue(((EnergyInfuserBlockEntity) level.getBlockEntity(source.relative(side))).energy().amount() > 0, side.toString());
        }
    }
}

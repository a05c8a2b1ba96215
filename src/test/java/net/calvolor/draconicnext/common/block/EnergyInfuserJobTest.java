/*
 * Tests the energy infuser with a creative energy source placed below it. `sneakUse` puts the held
 * stack in, or with an empty hand takes the stored item out, and a capacitor's charge is read
 * through `CapacitorItem.energy`. One test checks that an item is charged and that the second 20
 * ticks add more than the first; the other checks that the infuser accepts energy, gives none back
 * and charges nothing while empty.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.CapacitorItem;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Energy infuser: charges the item inside it from the energy it is given. */
class EnergyInfuserJobTest {
    private static final int X = 100800;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    @AfterEach
    void tearDown() {
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    /**
     * An empty hand goes through `useWithoutItem`, a held stack through `useItemOn`; sneaking is
     * set only for the call.
     */
    private void sneakUse(BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(true);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (held.isEmpty()) level.getBlockState(pos).useWithoutItem(level, player, hit);
        else level.getBlockState(pos).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        player.setShiftKeyDown(false);
    }

    @Test
    void chargesTheItemInside() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(pos, block("energy_infuser").defaultBlockState());
        // The creative source sits directly below, so energy comes from beneath the infuser.
        level.setBlockAndUpdate(pos.below(), block("creative_rf_source").defaultBlockState());
        ItemStack capacitor = new ItemStack(DraconicNext.content().items.get("wyvern_capacitor").get());
        CapacitorItem item = (CapacitorItem) capacitor.getItem();
        sneakUse(pos, capacitor);
        assertTrue(capacitor.isEmpty());
        EnergyInfuserBlockEntity infuser = (EnergyInfuserBlockEntity) level.getBlockEntity(pos);
        TestServer.tick(20);
        // Charge after the first 20 ticks.
        long charged = item.energy(infuser.getItem(0)).amount();
        assertTrue(charged > 0);
        assertTrue(infuser.charging());
        // It speeds up as it spins.
        TestServer.tick(20);
        // `later` is the gain during the second 20 ticks; it must be greater than the first 20
        // ticks' gain.
        long later = item.energy(infuser.getItem(0)).amount() - charged;
        assertTrue(later > charged, later + " after " + charged);
        // Sneak-use with an empty hand takes the charged item back.
        sneakUse(pos, ItemStack.EMPTY);
        assertTrue(infuser.getItem(0).isEmpty());
        // The taken item lands in inventory slot 0, which `setUp` emptied, carrying the total of
        // both gains.
        assertEquals(charged + later, item.energy(player.getInventory().getItem(0)).amount());
    }

    @Test
    void itGivesNoEnergyBackAndChargesNothingEmpty() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        level.setBlockAndUpdate(pos, block("energy_infuser").defaultBlockState());
        EnergyInfuserBlockEntity infuser = (EnergyInfuserBlockEntity) level.getBlockEntity(pos);
        // `insert` returns the amount accepted and `extract` returns the amount given out, so 0
        // here means nothing can be drawn back.
        assertTrue(infuser.energy().insert(1000, false) > 0);
        assertEquals(0, infuser.energy().extract(1000, false));
        // After three ticks with no item there is no charging, and all 1000 units are still held.
        TestServer.tick(3);
        assertFalse(infuser.charging());
        assertEquals(1000, infuser.energy().amount());
    }
}

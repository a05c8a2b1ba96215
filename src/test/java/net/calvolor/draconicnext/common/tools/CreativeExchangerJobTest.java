/*
 * Drives the creative exchanger's use methods directly on the shared player in creative mode, on a
 * 5 by 5 dirt floor built at a fixed X. The first test picks basalt with a sneaking use on a
 * block, then, with digAOE set to 1, uses the exchanger on the floor's centre and checks which
 * blocks around it change. The second clears the choice with a sneaking use in the air and checks
 * that a use then removes only the targeted block. The helpers reset the shared player, put a
 * fresh exchanger in the selected slot, clear and lay the floor, and build a hit on a block's top
 * face.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The creative exchanger: sneak-use picks a block, use swaps the exposed surface for it, or clears it. */
class CreativeExchangerJobTest {
    /**
     * The second test builds at X + 20; each floor clears X offsets -6 to +6, so the two boxes
     * (X-6..X+6 and X+14..X+26) never overlap.
     */
    private static final int X = 304_000;

    @Test
    void picksThenReplacesTheExposedSurfaceOfTheSameKind() {
        ServerPlayer player = player();
        ItemStack exchanger = hold(player);
        // A radius of 1 reaches the 3 by 3 square around the targeted block.
        ConfigurableItem.set(exchanger, "digAOE", 1);
        BlockPos centre = new BlockPos(X, 100, 0);
        floor(centre);
        // Glass at +1 on X is of a different kind from the targeted dirt, so it must stay.
        level().setBlockAndUpdate(centre.offset(1, 0, 0), Blocks.GLASS.defaultBlockState()); // another kind
        // The dirt above (-1,0,0) leaves it unexposed, so it must stay dirt.
        level().setBlockAndUpdate(centre.offset(-1, 1, 0), Blocks.DIRT.defaultBlockState()); // covers (-1,0,0)
        // Outside the 5 by 5 floor, used only as the block to pick.
        level().setBlockAndUpdate(centre.offset(5, 0, 0), Blocks.BASALT.defaultBlockState());

        // Sneaking makes the use pick the targeted block instead of swapping; it is released
        // straight after.
        player.setShiftKeyDown(true);
        exchanger.getItem().useOn(use(player, centre.offset(5, 0, 0)));
        player.setShiftKeyDown(false);
        assertTrue(CreativeExchangerItem.chosen(exchanger).is(Blocks.BASALT));

        exchanger.getItem().useOn(use(player, centre));

        assertTrue(level().getBlockState(centre).is(Blocks.BASALT));
        // A diagonal neighbour within radius 1 that is exposed dirt is swapped too.
        assertTrue(level().getBlockState(centre.offset(1, 0, 1)).is(Blocks.BASALT));
        assertTrue(level().getBlockState(centre.offset(1, 0, 0)).is(Blocks.GLASS));
        assertTrue(level().getBlockState(centre.offset(-1, 0, 0)).is(Blocks.DIRT));
        // Two blocks out lies beyond radius 1, so it stays dirt.
        assertTrue(level().getBlockState(centre.offset(2, 0, 0)).is(Blocks.DIRT));
    }

    @Test
    void sneakUseInTheAirSwitchesToClearMode() {
        ServerPlayer player = player();
        ItemStack exchanger = hold(player);
        BlockPos centre = new BlockPos(X + 20, 100, 0);
        floor(centre);
        player.setShiftKeyDown(true);
        // A choice is picked first (the centre's dirt), so the use in the air then has one to
        // clear.
        exchanger.getItem().useOn(use(player, centre));
        // use rather than useOn stands for a use with no block targeted.
        exchanger.getItem().use(level(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        // No chosen block means the exchanger is in clear mode.
        assertNull(CreativeExchangerItem.chosen(exchanger));

        exchanger.getItem().useOn(use(player, centre));
        assertTrue(level().getBlockState(centre).isAir());
        assertTrue(level().getBlockState(centre.offset(1, 0, 0)).is(Blocks.DIRT)); // radius 0
    }

    // ---- helpers

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    private static ServerPlayer player() {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.CREATIVE);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        // Emptying the inventory leaves the selected slot free for hold.
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        return player;
    }

    private static ItemStack hold(ServerPlayer player) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("creative_exchanger")));
        // The stack goes into whichever slot is selected, which is the main hand.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        // Returns the main-hand stack, which the tests then change and use.
        return player.getMainHandItem();
    }

    /** A 5x5 dirt floor with air above. */
    private static void floor(BlockPos centre) {
        // Clears a box 13 wide on X, 3 high and 7 deep on Z, from the floor's level up, removing
        // blocks left by earlier runs, including the basalt at +5.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-6, 0, -3), centre.offset(6, 2, 3))) {
            level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        // Only the 5 by 5 square from -2 to +2 becomes dirt; the rest of the box stays air.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-2, 0, -2), centre.offset(2, 0, 2))) {
            level().setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
        }
    }

    private static UseOnContext use(ServerPlayer player, BlockPos pos) {
        // Aims at the block's centre on its top face, with the inside flag false.
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}

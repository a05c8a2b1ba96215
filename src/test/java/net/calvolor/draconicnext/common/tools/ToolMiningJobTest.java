/*
 * Tests powered tool mining through the player's normal block breaking. Each test fills a dirt
 * wall at its own x and aims the shared player at the wall's front centre. It calls destroyBlock
 * and then checks the world, the stored energy and where the drops went. wall, aimAt and hold
 * prepare this, and player resets the shared player before each test.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** Powered mining through the player's block breaking: area, depth, drops to the player, junk filter, safe mode. */
class ToolMiningJobTest {
    /**
     * Base x for the walls. Each test adds a multiple of 10, so walls, which reach two blocks each
     * side, stay apart.
     */
    private static final int X = 300_000;

    @Test
    void areaBreakPaysPerBlockAndGathersTheDropsToThePlayer() {
        ServerPlayer player = player();
        ItemStack shovel = hold(player, "draconic_shovel", 1_000_000L);
        // Area radius 1 and depth 2 give a 3 × 3 face two blocks deep, 18 blocks in all.
        ConfigurableItem.set(shovel, "digAOE", 1);
        ConfigurableItem.set(shovel, "digDepth", 2);
        BlockPos centre = wall(X + 10, Blocks.DIRT, 2);
        aimAt(player, centre);

        assertTrue(player.gameMode.destroyBlock(centre));

        ToolItem tool = (ToolItem) shovel.getItem();
        // 18 blocks each cost one operationCost.
        assertEquals(1_000_000L - 18 * tool.operationCost(), tool.stored(shovel));
        // The whole broken volume, from the front layer to one block behind it.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-1, -1, 0), centre.offset(1, 1, 1))) {
            assertTrue(level().getBlockState(pos).isAir(), pos.toString());
        }
        // Moved onto the player on the next tick, picked up on the one after.
        TestServer.tick(2);
        // The drops of all 18 blocks end up in the inventory.
        assertEquals(18, player.getInventory().countItem(Items.DIRT));
    }

    @Test
    void junkFilterDeletesListedDrops() {
        ServerPlayer player = player();
        ItemStack shovel = hold(player, "draconic_shovel", 1_000_000L);
        ConfigurableItem.set(shovel, "digAOE", 1);
        // The junk filter lists dirt, so dirt drops are deleted rather than given to the player.
        shovel.set(ToolsContent.get().junkFilter.get(), ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIRT))));
        BlockPos centre = wall(X + 20, Blocks.DIRT, 1);
        aimAt(player, centre);

        assertTrue(player.gameMode.destroyBlock(centre));
        TestServer.tick(2);

        // The aimed block's own drop lies inside the area too: all nine are junk.
        assertEquals(0, player.getInventory().countItem(Items.DIRT));
        // No live item entity is left near the wall, so the drops were not left on the ground
        // either.
        assertTrue(level().getEntitiesOfClass(ItemEntity.class, new AABB(centre).inflate(3)).stream()
                .noneMatch(ItemEntity::isAlive));
    }

    @Test
    void safeModeCancelsTheBreakNearABlockEntity() {
        ServerPlayer player = player();
        ItemStack shovel = hold(player, "draconic_shovel", 1_000_000L);
        ConfigurableItem.set(shovel, "digAOE", 1);
        // Safe mode refuses the whole area break when a block entity lies inside it.
        ConfigurableItem.set(shovel, "aoeSafeMode", 1);
        BlockPos centre = wall(X + 30, Blocks.DIRT, 1);
        Block withEntity = BuiltInRegistries.BLOCK.getValue(DraconicNext.id("generator"));
        // The generator replaces the dirt just east of the centre, inside the 3 × 3 area.
        level().setBlockAndUpdate(centre.offset(1, 0, 0), withEntity.defaultBlockState());
        // Confirms the placed block really has a block entity, which is what safe mode reacts to.
        assertTrue(level().getBlockEntity(centre.offset(1, 0, 0)) != null);
        aimAt(player, centre);

        assertFalse(player.gameMode.destroyBlock(centre));

        assertTrue(level().getBlockState(centre).is(Blocks.DIRT));
        // The refused break spends no energy.
        assertEquals(1_000_000L, ((ToolItem) shovel.getItem()).stored(shovel));
        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.text().getString().startsWith("Area safe mode")));
    }

    @Test
    void unpoweredToolBreaksOneBlockSlowlyAndIsNotTheRightTool() {
        ServerPlayer player = player();
        ItemStack shovel = hold(player, "draconic_shovel", 0L);
        ConfigurableItem.set(shovel, "digAOE", 1);
        ToolItem tool = (ToolItem) shovel.getItem();
        BlockPos centre = wall(X + 40, Blocks.DIRT, 1);
        aimAt(player, centre);
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        assertFalse(tool.isCorrectToolForDrops(shovel, dirt));
        assertEquals(1.0F, tool.getDestroySpeed(shovel, dirt));
        assertEquals(1.0F, tool.getDestroySpeed(shovel, Blocks.GLASS.defaultBlockState()));

        assertTrue(player.gameMode.destroyBlock(centre));

        assertTrue(level().getBlockState(centre.offset(1, 0, 0)).is(Blocks.DIRT));
        // Charging the same stack makes it the correct tool again, with a speed above 1.0.
        tool.setStored(shovel, 1_000_000L);
        assertTrue(tool.isCorrectToolForDrops(shovel, dirt));
        assertTrue(tool.getDestroySpeed(shovel, dirt) > 1.0F);
        // Item entities around the wall are removed here after the test's checks.
        level().getEntitiesOfClass(ItemEntity.class, new AABB(centre).inflate(3)).forEach(ItemEntity::discard);
    }

    // ---- helpers

    static ServerLevel level() {
        return TestServer.get().overworld();
    }

    static ServerPlayer player() {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        return player;
    }

    /**
     * Places a new stack in the selected slot, sets its energy, and returns the main-hand item.
     */
    static ItemStack hold(ServerPlayer player, String id, long energy) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        return player.getMainHandItem();
    }

    /** A wall of the block, 3 wide and 3 high, `depth` deep along +z; returns its front centre. */
    static BlockPos wall(int x, Block block, int depth) {
        BlockPos centre = new BlockPos(x, 100, 0);
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-2, -2, -1), centre.offset(2, 2, 3))) {
            level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-1, -1, 0), centre.offset(1, 1, depth - 1))) {
            level().setBlockAndUpdate(pos, block.defaultBlockState());
        }
        return centre;
    }

    /** Puts the player two blocks north of the block, eyes level with its centre, looking south at it. */
    static void aimAt(ServerPlayer player, BlockPos pos) {
        // The feet go eye height below the block's centre height, so the eyes are level with it.
        // The eye is at z - 1.5 against the centre at z + 0.5, which is two blocks apart. Yaw 0
        // faces south, towards +z.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 0.5 - player.getEyeHeight(), pos.getZ() - 1.5, 0.0F, 0.0F);
    }
}

/*
 * Tests the right-click and attack behaviour of powered tools. useOn is called directly with a
 * UseOnContext built by use, and attacks go through player.attack. Each test clears its own space
 * at a different x, holds a charged tool, and checks the changed blocks or mobs and the energy
 * paid per block or hit. The helpers reset the shared player, shape the world and spawn pigs.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** Right-click and attack jobs of the tools: tree felling, paths and tilling over an area, sword sweeps. */
class ToolUseJobTest {
    /**
     * Base x for these tests. Each adds a multiple of 10 and clears up to three blocks around its
     * spot.
     */
    private static final int X = 301_000;

    @Test
    void axeFellsTheConnectedLogsWhileUseIsHeld() {
        ServerPlayer player = player();
        ItemStack axe = hold(player, "draconic_axe", 1_000_000L);
        BlockPos base = new BlockPos(X, 100, 0);
        clear(base, 3);
        // A five-log trunk.
        for (int y = 0; y < 5; y++) level().setBlockAndUpdate(base.above(y), Blocks.OAK_LOG.defaultBlockState());
        // It touches the top log, so it counts as part of the same tree.
        level().setBlockAndUpdate(base.offset(1, 4, 0), Blocks.OAK_LOG.defaultBlockState()); // a branch
        // A gap of two air blocks separates it from the trunk, so felling must leave it.
        level().setBlockAndUpdate(base.offset(3, 0, 0), Blocks.OAK_LOG.defaultBlockState()); // another tree
        // Stands 1.5 blocks north of the base facing south; useOn still gets its own hit context.
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() - 1.5, 0.0F, 0.0F);

        // CONSUME together with isUsingItem shows that felling went on while use was held, not all
        // at once.
        assertEquals(InteractionResult.CONSUME, axe.getItem().useOn(use(player, base, Direction.NORTH)));
        assertTrue(player.isUsingItem());
        // Logs are removed over the next ticks, so the test ticks before checking.
        TestServer.tick(5);

        for (int y = 0; y < 5; y++) assertTrue(level().getBlockState(base.above(y)).isAir(), "log " + y);
        assertTrue(level().getBlockState(base.offset(1, 4, 0)).isAir());
        assertTrue(level().getBlockState(base.offset(3, 0, 0)).is(Blocks.OAK_LOG));
        ToolItem tool = (ToolItem) axe.getItem();
        // The five trunk logs and the branch make six blocks, each costing one operationCost.
        assertEquals(1_000_000L - 6 * tool.operationCost(), tool.stored(axe));
        // Ends the use so the shared player is not left using the item.
        player.stopUsingItem();
    }

    @Test
    void axeStartsOnlyOnALogAndOnlyPowered() {
        ServerPlayer player = player();
        ItemStack axe = hold(player, "draconic_axe", 0L);
        BlockPos base = new BlockPos(X + 10, 100, 0);
        clear(base, 1);
        level().setBlockAndUpdate(base, Blocks.OAK_LOG.defaultBlockState());
        // An unpowered axe on a log does nothing.
        assertEquals(InteractionResult.PASS, axe.getItem().useOn(use(player, base, Direction.NORTH)));
        ((ToolItem) axe.getItem()).setStored(axe, 1_000_000L);
        level().setBlockAndUpdate(base, Blocks.DIRT.defaultBlockState());
        // A powered axe on dirt does nothing either.
        assertEquals(InteractionResult.PASS, axe.getItem().useOn(use(player, base, Direction.NORTH)));
        assertTrue(!player.isUsingItem());
    }

    @Test
    void shovelMakesPathsAndHoeTillsOverTheArea() {
        ServerPlayer player = player();
        BlockPos centre = new BlockPos(X + 20, 100, 0);
        clear(centre, 3);
        // Grass two blocks around the centre, so a ring outside the 3 × 3 area shows where the
        // area ends.
        floor(centre, 2, Blocks.GRASS_BLOCK);
        level().setBlockAndUpdate(centre.offset(1, 1, 1), Blocks.FIRE.defaultBlockState()); // replaceable, cleared

        ItemStack shovel = hold(player, "draconic_shovel", 1_000_000L);
        ConfigurableItem.set(shovel, "digAOE", 1);
        // SUCCESS here is immediate: paths are made in one call, unlike axe felling.
        assertEquals(InteractionResult.SUCCESS, shovel.getItem().useOn(use(player, centre, Direction.UP)));
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-1, 0, -1), centre.offset(1, 0, 1))) {
            assertTrue(level().getBlockState(pos).is(Blocks.DIRT_PATH), pos.toString());
        }
        assertTrue(level().getBlockState(centre.offset(2, 0, 0)).is(Blocks.GRASS_BLOCK));
        // The fire above one area block is cleared along with the path.
        assertTrue(level().getBlockState(centre.offset(1, 1, 1)).isAir());
        ToolItem tool = (ToolItem) shovel.getItem();
        // Nine blocks turned to path, each costing one operationCost.
        assertEquals(1_000_000L - 9 * tool.operationCost(), tool.stored(shovel));

        ItemStack hoe = hold(player, "draconic_hoe", 1_000_000L);
        ConfigurableItem.set(hoe, "digAOE", 1);
        // One corner becomes coarse dirt, which tilling turns into dirt instead of farmland.
        level().setBlockAndUpdate(centre.offset(-1, 0, -1), Blocks.COARSE_DIRT.defaultBlockState());
        assertEquals(InteractionResult.SUCCESS, hoe.getItem().useOn(use(player, centre, Direction.UP)));
        assertTrue(level().getBlockState(centre).is(Blocks.FARMLAND));
        assertTrue(level().getBlockState(centre.offset(1, 0, 1)).is(Blocks.FARMLAND));
        assertTrue(level().getBlockState(centre.offset(-1, 0, -1)).is(Blocks.DIRT));

        // Sneaking keeps it to the aimed block.
        floor(centre, 1, Blocks.GRASS_BLOCK);
        player.setShiftKeyDown(true);
        hoe.getItem().useOn(use(player, centre, Direction.UP));
        assertTrue(level().getBlockState(centre).is(Blocks.FARMLAND));
        assertTrue(level().getBlockState(centre.offset(1, 0, 0)).is(Blocks.GRASS_BLOCK));
        player.setShiftKeyDown(false);
    }

    @Test
    void swordSweepHurtsTheMobsAroundTheTargetAndPaysPerHit() {
        // Pigs at 1.5 and at 30 blocks from the target show the sweep's reach; the player stands 2
        // blocks north facing them.
        ServerPlayer player = player();
        ItemStack sword = hold(player, "draconic_sword", 1_000_000L);
        ToolItem tool = (ToolItem) sword.getItem();
        Vec3 at = new Vec3(X + 30.5, 100, 0.5);
        player.snapTo(at.x, at.y, at.z - 2.0, 0.0F, 0.0F);
        Pig target = pig(at);
        Pig near = pig(at.add(1.5, 0, 0));
        Pig far = pig(at.add(30, 0, 0));

        player.attack(target);

        assertTrue(target.getHealth() < target.getMaxHealth());
        assertTrue(near.getHealth() < near.getMaxHealth());
        assertEquals(far.getMaxHealth(), far.getHealth());
        // Two mobs hurt, each costing one operationCost.
        assertEquals(1_000_000L - 2 * tool.operationCost(), tool.stored(sword));

        // An unpowered sword sweeps nothing.
        Pig other = pig(at.add(0, 0, 1.5));
        tool.setStored(sword, 0L);
        Pig struck = pig(at.add(0, 0, 3));
        player.attack(struck);
        assertEquals(other.getMaxHealth(), other.getHealth());
        // All pigs are removed so they do not stay in the shared world.
        for (Pig pig : new Pig[] {target, near, far, other, struck}) pig.discard();
    }

    // ---- helpers

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    /**
     * Resets the shared player, including any item use left over from the axe test.
     */
    private static ServerPlayer player() {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        player.stopUsingItem();
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        return player;
    }

    private static ItemStack hold(ServerPlayer player, String id, long energy) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        return player.getMainHandItem();
    }

    /**
     * A hit on the given face at the block's centre, made with the main hand.
     */
    private static UseOnContext use(ServerPlayer player, BlockPos pos, Direction face) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /**
     * Clears air from one block below the centre to six above, radius blocks out on x and z. This
     * gives the axe test room for its five-log trunk.
     */
    private static void clear(BlockPos centre, int radius) {
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, -1, -radius), centre.offset(radius, 6, radius))) {
            level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * A single layer at the centre's own y, radius blocks out on x and z.
     */
    private static void floor(BlockPos centre, int radius, Block block) {
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, 0, -radius), centre.offset(radius, 0, radius))) {
            level().setBlockAndUpdate(pos, block.defaultBlockState());
        }
    }

    /**
     * Creates a pig, places it, then adds it to the level so it can be hit.
     */
    private static Pig pig(Vec3 at) {
        Pig pig = new Pig(EntityTypes.PIG, level());
        pig.snapTo(at.x, at.y, at.z);
        level().addFreshEntity(pig);
        return pig;
    }
}

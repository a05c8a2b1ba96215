/*
 * Places generators in the shared test server, feeds them fuel by sneak-use, and watches slot 0,
 * stored energy, the ACTIVE block state and the energy that reaches an infuser above. Tests cover
 * burning and pushing energy to a neighbour, a redstone block pausing the burn until it is
 * removed, and non-fuel items being refused. Each test uses its own x offset from X, and the held
 * item and sneak flag are reset after every test.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Generator: furnace fuel burnt into energy, pushed to the neighbours; redstone pauses it. */
class GeneratorJobTest {
    /**
     * Base x coordinate; the tests use offsets 10, 30 and 50.
     */
    private static final int X = 100400;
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

    /** Sneak-use with the stack in hand: the machine takes one into slot 0. */
    private void insert(BlockPos pos, ItemStack stack) {
        // The same stack object is held and used, so its count after the call shows how many items
        // the generator took.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setShiftKeyDown(true);
        level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    @Test
    void burnsFuelAndFeedsTheNeighbour() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(pos, block("generator").defaultBlockState());
        level.setBlockAndUpdate(pos.above(), block("energy_infuser").defaultBlockState());
        GeneratorBlockEntity generator = (GeneratorBlockEntity) level.getBlockEntity(pos);
        // Of three sticks, exactly one goes in and two stay in hand.
        ItemStack sticks = new ItemStack(Items.STICK, 3);
        insert(pos, sticks);
        assertEquals(2, sticks.getCount());
        assertEquals(1, generator.getItem(0).getCount());
        TestServer.tick(5);
        // Within five ticks the stick has left slot 0 to burn, ACTIVE is set, and some energy has
        // already moved into the infuser.
        assertTrue(generator.getItem(0).isEmpty());
        assertTrue(generator.lastOutput() > 0);
        assertTrue(level.getBlockState(pos).getValue(GeneratorBlock.ACTIVE));
        long fed = ((EnergyInfuserBlockEntity) level.getBlockEntity(pos.above())).energy().amount();
        assertTrue(fed > 0);
        // 100 fuel ticks burn out; after that nothing more is made.
        TestServer.tick(40);
        // Generator and infuser energy are summed, so energy moving between them does not change
        // the total. With 45 ticks gone, the stick's burn must be over for the total to stay the
        // same five ticks later.
        long total = fed(pos) + generator.energy().amount();
        TestServer.tick(5);
        assertEquals(total, fed(pos) + generator.energy().amount());
        assertFalse(level.getBlockState(pos).getValue(GeneratorBlock.ACTIVE));
    }

    /**
     * Energy held by the infuser directly above the generator.
     */
    private long fed(BlockPos pos) {
        return ((EnergyInfuserBlockEntity) level.getBlockEntity(pos.above())).energy().amount();
    }

    @Test
    void redstonePausesTheBurning() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        level.setBlockAndUpdate(pos, block("generator").defaultBlockState());
        // A redstone block below powers the generator from the start.
        level.setBlockAndUpdate(pos.below(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        GeneratorBlockEntity generator = (GeneratorBlockEntity) level.getBlockEntity(pos);
        insert(pos, new ItemStack(Items.COAL, 1));
        TestServer.tick(5);
        // While powered, the coal stays in slot 0 and no energy is made; within five ticks of the
        // redstone being removed, the coal is used.
        assertEquals(1, generator.getItem(0).getCount());
        assertEquals(0, generator.energy().amount());
        level.removeBlock(pos.below(), false);
        TestServer.tick(5);
        assertTrue(generator.getItem(0).isEmpty());
        assertTrue(generator.energy().amount() > 0);
    }

    @Test
    void onlyFuelGoesIn() {
        BlockPos pos = new BlockPos(X + 50, 100, 10);
        level.setBlockAndUpdate(pos, block("generator").defaultBlockState());
        ItemStack arrows = new ItemStack(Items.ARROW, 4);
        // Arrows are not fuel: all four stay in hand and slot 0 stays empty.
        insert(pos, arrows);
        assertEquals(4, arrows.getCount());
        assertTrue(((GeneratorBlockEntity) level.getBlockEntity(pos)).getItem(0).isEmpty());
    }
}

/*
 * Tests the dislocator receptacle on the running test server. setUp builds an infused-obsidian
 * frame around a 2 x 3 opening at z 0, sets the receptacle into the frame's bottom row, and
 * sneak-uses a dislocator at DESTINATION. It then moves the player beside the frame. Each test
 * acts on the receptacle's block state directly, through useOnReceptacle or useWithoutItem, and
 * checks the ACTIVE and CAMO properties, the portal blocks in the opening and the stack in the
 * block entity's slot 0. tearDown clears the whole frame area so the next test starts from air.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dislocator receptacle: its portal fills an infused-obsidian frame and sends what enters it; redstone closes it. */
class ReceptaclePortalJobTest {
    /**
     * A strip far out on the x axis, apart from the 1_000_000 strip the world tests use.
     */
    private static final int X = 404_000;
    /** The receptacle sits in the bottom of a frame around a 2 x 3 opening (x X+1..X+2, y 65..67, z 0). */
    private static final BlockPos RECEPTACLE = new BlockPos(X + 1, 64, 0);
    /**
     * Where the dislocator is sneak-used in setUp; the portal test expects a sent entity to land
     * exactly on this point, 499 blocks east of the frame.
     */
    private static final Vec3 DESTINATION = new Vec3(X + 500, 64, 0);
    /**
     * The player and level come from the shared test server; only the dislocator stack is new for
     * each test.
     */
    private ServerPlayer player;
    private ServerLevel level;
    private ItemStack dislocator;

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        level = player.level();
        // The player is shared by every test, so its game mode, inventory and sneak flag are reset
        // before the frame is built.
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        BlockState frame = DraconicNext.content().blocks.get("infused_obsidian").get().defaultBlockState();
        // Rows at y 64 and y 68 span x X..X+3, and the columns at x X and X+3 fill y 65..67, so
        // the frame encloses exactly the opening x X+1..X+2, y 65..67.
        for (int x = X; x <= X + 3; x++) {
            level.setBlock(new BlockPos(x, 64, 0), frame, Block.UPDATE_ALL);
            level.setBlock(new BlockPos(x, 68, 0), frame, Block.UPDATE_ALL);
        }
        for (int y = 65; y <= 67; y++) {
            level.setBlock(new BlockPos(X, y, 0), frame, Block.UPDATE_ALL);
            level.setBlock(new BlockPos(X + 3, y, 0), frame, Block.UPDATE_ALL);
        }
        // This overwrites the obsidian the loop put at (X+1, 64), so the receptacle stands in for
        // one block of the bottom row.
        level.setBlock(RECEPTACLE, TransportContent.get().receptacle.get().defaultBlockState(), Block.UPDATE_ALL);

        player.snapTo(DESTINATION.x, DESTINATION.y, DESTINATION.z, 0, 0);
        dislocator = new ItemStack(DraconicNext.content().items.get("dislocator").get());
        player.setItemInHand(InteractionHand.MAIN_HAND, dislocator);
        // Sneaking is on only for this one use of the dislocator at DESTINATION, and it is turned
        // off again so that later uses are not sneak-uses.
        player.setShiftKeyDown(true);
        dislocator.getItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        // Moves the player south of the frame (z 3), so the player is not standing in the portal's
        // plane at z 0.
        player.snapTo(X + 1.5, 64, 3, 0, 0);
    }

    @AfterEach
    void tearDown() {
        for (int x = X - 1; x <= X + 4; x++)
            for (int y = 63; y <= 69; y++) level.setBlock(new BlockPos(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void aPortalFillsTheFrameAndSendsWhatEntersIt() {
        useOnReceptacle(dislocator);
        // Inserting the charged dislocator lights the receptacle.
        assertTrue(receptacleState().getValue(DislocatorReceptacleBlock.ACTIVE));
        // Checks all six cells of the opening, x X+1..X+2 by y 65..67.
        for (int x = X + 1; x <= X + 2; x++)
            for (int y = 65; y <= 67; y++) {
                BlockState cell = level.getBlockState(new BlockPos(x, y, 0));
                assertTrue(cell.is(TransportContent.get().portal.get()), "portal at " + x + " " + y);
                assertEquals(Direction.Axis.Z, cell.getValue(DislocatorPortalBlock.AXIS));
            }

        // The pig is spawned inside the portal cell (X+2, 65).
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.setPos(X + 2.5, 65, 0.5);
        level.addFreshEntity(pig);
        // One tick is enough for the portal to send an entity standing in it.
        TestServer.tick(1);
        assertEquals(DESTINATION, pig.position());
        // Each send adds one point of damage to the stored dislocator, so after the first trip the
        // damage is 1.
        assertEquals(1, stored().getDamageValue());

        // Sent entities may not travel again for 40 ticks.
        pig.setPos(X + 2.5, 65, 0.5);
        // Put back in the portal at once, the pig stays put for 39 ticks and is sent on the 40th,
        // which takes the damage to 2.
        TestServer.tick(39);
        assertEquals(new Vec3(X + 2.5, 65, 0.5), pig.position());
        TestServer.tick(1);
        assertEquals(DESTINATION, pig.position());
        assertEquals(2, stored().getDamageValue());
        pig.discard();
    }

    @Test
    void redstoneClosesThePortalAndItsEndReopensIt() {
        useOnReceptacle(dislocator);
        // A redstone block directly under the receptacle powers it, which must switch ACTIVE off
        // and empty the opening.
        level.setBlock(RECEPTACLE.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(receptacleState().getValue(DislocatorReceptacleBlock.ACTIVE));
        assertTrue(level.getBlockState(new BlockPos(X + 1, 65, 0)).isAir());

        // Removing the power relights the portal without a second use of the dislocator.
        level.setBlock(RECEPTACLE.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(receptacleState().getValue(DislocatorReceptacleBlock.ACTIVE));
        assertTrue(level.getBlockState(new BlockPos(X + 1, 65, 0)).is(TransportContent.get().portal.get()));
    }

    @Test
    void thePortalNeedsAWholeFrameAndAChargeToSpare() {
        useOnReceptacle(dislocator);
        // Knocking out one block of the right-hand column, (X+3, 66), breaks the frame; the portal
        // goes out and the cell beside it turns to air.
        level.setBlock(new BlockPos(X + 3, 66, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(receptacleState().getValue(DislocatorReceptacleBlock.ACTIVE));
        assertTrue(level.getBlockState(new BlockPos(X + 2, 66, 0)).isAir());
        // The frame is rebuilt so that the last check fails only because of the dislocator's
        // charge.
        level.setBlock(new BlockPos(X + 3, 66, 0), DraconicNext.content().blocks.get("infused_obsidian").get().defaultBlockState(), Block.UPDATE_ALL);

        // Taking the dislocator out; one with its last charge left does not light it.
        receptacleState().useWithoutItem(level, player, hit());
        // Using the receptacle with an empty hand moves the dislocator out of slot 0.
        assertTrue(stored().isEmpty());
        ItemStack taken = ItemStack.EMPTY;
        // The inventory was cleared in setUp, so the only stack the loop can find is the
        // dislocator just taken out.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (!player.getInventory().getItem(slot).isEmpty()) taken = player.getInventory().getItem(slot);
        // Damage one below the maximum leaves a single charge; with that stack inserted, the
        // portal must stay out.
        taken.setDamageValue(taken.getMaxDamage() - 1);
        useOnReceptacle(taken);
        assertFalse(receptacleState().getValue(DislocatorReceptacleBlock.ACTIVE));
        assertTrue(level.getBlockState(new BlockPos(X + 1, 65, 0)).isAir());
    }

    @Test
    void infusedObsidianTogglesTheCamouflage() {
        // A stack of four infused obsidian is used as the toggle item.
        ItemStack obsidian = new ItemStack(DraconicNext.content().blocks.get("infused_obsidian").get().asItem(), 4);
        useOnReceptacle(obsidian);
        assertTrue(receptacleState().getValue(DislocatorReceptacleBlock.CAMO));
        // The toggle takes no obsidian from the stack and does not store it in the receptacle's
        // slot.
        assertEquals(4, obsidian.getCount());
        assertTrue(stored().isEmpty());
        // A second use with the same stack switches CAMO back off.
        useOnReceptacle(obsidian);
        assertFalse(receptacleState().getValue(DislocatorReceptacleBlock.CAMO));
    }

    private void useOnReceptacle(ItemStack held) {
        // Calls the block state's item handler directly with a hit on the receptacle, rather than
        // going through a player click.
        receptacleState().useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit());
    }

    private static BlockHitResult hit() {
        // The hit is on the south face, at the receptacle's centre.
        return new BlockHitResult(Vec3.atCenterOf(RECEPTACLE), Direction.SOUTH, RECEPTACLE, false);
    }

    private BlockState receptacleState() {
        return level.getBlockState(RECEPTACLE);
    }

    private ItemStack stored() {
        // Slot 0 of the receptacle's block entity holds the inserted dislocator; the cast assumes
        // the block entity at RECEPTACLE is a DislocatorReceptacleBlockEntity.
        return ((DislocatorReceptacleBlockEntity) level.getBlockEntity(RECEPTACLE)).getItem(0);
    }
}

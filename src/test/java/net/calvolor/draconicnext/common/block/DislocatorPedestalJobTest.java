/*
 * Tests the dislocator pedestal with a dislocator that `setUp` binds to a spot 500 blocks east:
 * the player stands there, sneak-uses the item, then returns beside the pedestal at X+1. The tests
 * place the dislocator by using it on the pedestal, teleport by using the pedestal with an empty
 * hand, and read the stored stack through `stored`. `setUp` places a fresh pedestal each time and
 * `tearDown` replaces it with air, so no stored item carries over between tests.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dislocator pedestal: holds one dislocator, recharges it, and using it sends the player where it points. */
class DislocatorPedestalJobTest {
    /**
     * Base X coordinate, far from the other job tests so the pedestal and the bound spot are in
     * their own area.
     */
    private static final int X = 403_000;
    private static final BlockPos PEDESTAL = new BlockPos(X, 64, 0);
    private ServerPlayer player;
    private ServerLevel level;
    /**
     * The stack put in the player's hand; the tests use this same object on the pedestal, so its
     * emptiness afterwards shows it was moved.
     */
    private ItemStack dislocator;

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        level = player.level();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.setShiftKeyDown(false);
        level.setBlock(PEDESTAL, DraconicNext.content().blocks.get("dislocator_pedestal").get().defaultBlockState(), Block.UPDATE_ALL);
        // Bound to a spot 500 blocks away.
        player.snapTo(X + 500, 64, 0, 0, 0);
        dislocator = new ItemStack(DraconicNext.content().items.get("dislocator").get());
        player.setItemInHand(InteractionHand.MAIN_HAND, dislocator);
        // Sneaking is held only around the use call, so every later use in the tests is a plain
        // one.
        player.setShiftKeyDown(true);
        dislocator.getItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        // Back beside the pedestal, so a teleport is a clear 499-block jump and a refused one
        // leaves the player at X+1.
        player.snapTo(X + 1, 64, 0, 0, 0);
    }

    @AfterEach
    void tearDown() {
        level.setBlock(PEDESTAL, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void usingThePedestalSendsThePlayerWithOneChargeAndNoStrain() {
        // The whole stack moves onto the pedestal and the use consumes the action.
        assertTrue(state().useItemOn(dislocator, level, player, InteractionHand.MAIN_HAND, hit()).consumesAction());
        assertTrue(dislocator.isEmpty());
        assertEquals(1, stored().getCount());

        // The empty-handed use sends the player to the bound spot and spends one charge, seen as
        // one point of damage; full health shows no strain was taken.
        state().useWithoutItem(level, player, hit());
        assertEquals(new Vec3(X + 500, 64, 0), player.position());
        assertEquals(1, stored().getDamageValue());
        assertEquals(player.getMaxHealth(), player.getHealth());

        // Sneak-use with an empty hand takes it back.
        player.setShiftKeyDown(true);
        state().useWithoutItem(level, player, hit());
        player.setShiftKeyDown(false);
        assertTrue(stored().isEmpty());
        assertEquals(1, player.getInventory().countItem(DraconicNext.content().items.get("dislocator").get()));
    }

    @Test
    void theLastChargeIsNeverSpentAndOnlyDislocatorsGoOnIt() {
        // An ender pearl is not accepted: the pedestal stays empty and the pearl keeps its count.
        ItemStack pearl = new ItemStack(Items.ENDER_PEARL);
        state().useItemOn(pearl, level, player, InteractionHand.MAIN_HAND, hit());
        assertTrue(stored().isEmpty());
        assertEquals(1, pearl.getCount());

        // Damage one below the maximum leaves exactly one charge; the assert of 31 below shows a
        // maximum of 32 here, so 31 damage means one charge left.
        dislocator.setDamageValue(dislocator.getMaxDamage() - 1);
        state().useItemOn(dislocator, level, player, InteractionHand.MAIN_HAND, hit());
        // With only the last charge left, the use neither moves the player nor adds damage.
        state().useWithoutItem(level, player, hit());
        assertEquals(new Vec3(X + 1, 64, 0), player.position());
        assertEquals(31, stored().getDamageValue(), "the one charge left is kept");
        // Reads the translation key of the last message the player got; the text is cast to
        // `MutableComponent` to reach its key.
        assertEquals("message.draconicnext.dislocator_needs_recharge", ((net.minecraft.network.chat.MutableComponent) player.receivedMessages().getLast().text()).getKey());
    }

    @Test
    void aStoredDislocatorRegainsAChargeEveryThirtySeconds() {
        // Five charges are spent before the dislocator is stored.
        dislocator.setDamageValue(5);
        state().useItemOn(dislocator, level, player, InteractionHand.MAIN_HAND, hit());
        // After 599 ticks nothing is regained; the 600th tick restores one charge, which is 30
        // seconds at 20 ticks a second.
        TestServer.tick(599);
        assertEquals(5, stored().getDamageValue());
        TestServer.tick(1);
        assertEquals(4, stored().getDamageValue());
    }

    private BlockState state() {
        return level.getBlockState(PEDESTAL);
    }

    /**
     * A hit on the top face at the pedestal's centre, shared by every use in this class.
     */
    private static BlockHitResult hit() {
        return new BlockHitResult(Vec3.atCenterOf(PEDESTAL), Direction.UP, PEDESTAL, false);
    }

    /**
     * Slot 0 of the pedestal's block entity holds the dislocator.
     */
    private ItemStack stored() {
        return ((DislocatorPedestalBlockEntity) level.getBlockEntity(PEDESTAL)).getItem(0);
    }
}

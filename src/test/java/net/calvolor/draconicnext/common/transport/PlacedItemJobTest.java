/*
 * Tests placed items, driven through the client's place-item key and the payload it sends. The
 * player stands over an obsidian support block and looks straight down at its top face. placeKey
 * presses the key and ticks twice so the payload is sent and handled. click uses the placed block
 * at a chosen x across its top part, and placed reads back the block entity's stacks and per-stack
 * rotations. setUp builds the support, and tearDown removes it, the placed block and any items
 * dropped around it.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.transport.client.TransportClient;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Placed items: the place-item key lays up to four stacks on the face looked at; use takes one, sneak-use turns it. */
class PlacedItemJobTest {
    /**
     * Base x coordinate; the support and placed block sit at this x.
     */
    private static final int X = 405_000;
    private static final BlockPos SUPPORT = new BlockPos(X, 62, 0);
    /**
     * Items land in the block directly above the support, on its top face.
     */
    private static final BlockPos PLACED = SUPPORT.above();
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        level = player.level();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // Standing above the support block, looking straight down at its top; the client is sent the block.
        player.snapTo(X + 0.5, 64, 0.5, 0, 90);
        TestServer.tick(1);
        level.setBlock(SUPPORT, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.tick(1);
    }

    @AfterEach
    void tearDown() {
        level.setBlock(PLACED, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(SUPPORT, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Discards item entities dropped within two blocks by a test, such as those released when
        // the support is removed.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(PLACED).inflate(2))) item.discard();
    }

    @Test
    void theKeyLaysUpToFourStacksOnTheFaceLookedAt() {
        // Five different items are pressed one after another; only the first is a stack of 10, so
        // a whole stack's transfer can be checked.
        Item[] items = {Items.ENDER_PEARL, DraconicNext.content().items.get("dislocator").get(),
                DraconicNext.content().blocks.get("infused_obsidian").get().asItem(), Items.ARROW, Items.BOOK};
        for (int i = 0; i < items.length; i++) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(items[i], i == 0 ? 10 : 1));
            placeKey();
        }
        // FACING points back at the support, DOWN for items laid on its top face.
        assertEquals(Direction.DOWN, level.getBlockState(PLACED).getValue(PlacedItemBlock.FACING));
        List<ItemStack> stacks = placed().stacks();
        assertEquals(4, stacks.size());
        assertEquals(10, stacks.get(0).getCount());
        assertEquals(items[3], stacks.get(3).getItem());
        // The infused obsidian stack makes the block report that it holds a block item.
        assertTrue(placed().hasBlockItem());
        assertTrue(player.getMainHandItem().is(items[4]), "a fifth stack stays in the hand");
        // What the key placed no longer is in the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL, 3));
        placeKey();
        // Three more pearls merge into the first stack, 10 + 3 = 13, and leave the hand empty.
        assertEquals(13, placed().stacks().get(0).getCount());
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void useTakesTheStackClickedAndSneakUseTurnsIt() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL, 2));
        placeKey();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_EYE));
        placeKey();
        // Two stacks: the first lies at x - 0.2, the second at x + 0.2 of the top face's centre.
        player.setShiftKeyDown(true);
        // Both sneak-uses hit x 0.7, the second stack at 0.5 + 0.2, turning it from 0 to 2, one
        // step each.
        click(0.7);
        click(0.7);
        player.setShiftKeyDown(false);
        assertEquals(0, placed().rotation(0));
        assertEquals(2, placed().rotation(1));

        // x 0.3 is 0.5 - 0.2, the first stack, so its two pearls go to the hand.
        click(0.3);
        assertEquals(2, player.getMainHandItem().getCount());
        assertTrue(player.getMainHandItem().is(Items.ENDER_PEARL));
        assertEquals(1, placed().stacks().size());
        assertEquals(2, placed().rotation(0), "the turn moves along with its stack");

        // An empty hand lets the ender eye taken next go into the main hand, where the assertion
        // looks.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With one stack left, x 0.5 hits it.
        click(0.5);
        assertTrue(player.getMainHandItem().is(Items.ENDER_EYE));
        assertTrue(level.getBlockState(PLACED).isAir(), "the last stack taken removes the block");
    }

    @Test
    void withoutItsSupportTheBlockDropsItsItems() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL, 5));
        placeKey();
        // Removing the support updates the placed block, which breaks and drops its five pearls as
        // one item entity.
        level.setBlock(SUPPORT, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(level.getBlockState(PLACED).isAir());
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(PLACED).inflate(1));
        assertEquals(1, dropped.size());
        assertEquals(5, dropped.getFirst().getItem().getCount());
    }

    @Test
    void nothingIsPlacedWithoutBuildRightsOrOutOfReach() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL));
        // Adventure mode lacks build rights, so the key press places nothing.
        player.setGameMode(GameType.ADVENTURE);
        placeKey();
        player.setGameMode(GameType.SURVIVAL);
        assertTrue(level.getBlockState(PLACED).isAir());

        // Six blocks higher than in setUp, the player is out of reach of the support's top face.
        player.snapTo(X + 0.5, 70, 0.5, 0, 90);
        ClientPlayNetworking.send(PlaceItemPayload.INSTANCE); // the server checks the reach itself
        TestServer.tick(1);
        assertTrue(level.getBlockState(PLACED).isAir());
        // The refused payload leaves the single pearl in the hand.
        assertEquals(1, player.getMainHandItem().getCount());
    }

    /** The place-item key, pressed at the client: on its tick it sends the payload for the block looked at; the server runs it on the next. */
    private void placeKey() {
        TransportClient.PLACE_ITEM.click();
        TestServer.tick(2);
    }

    /** The player uses the placed block at a point of its top part (x within the block, z at its middle). */
    private void click(double x) {
        Vec3 at = new Vec3(PLACED.getX() + x, PLACED.getY() + 0.1, PLACED.getZ() + 0.5);
        level.getBlockState(PLACED).useWithoutItem(level, player, new BlockHitResult(at, Direction.UP, PLACED, false));
    }

    private PlacedItemBlockEntity placed() {
        // Returns null once the placed block is gone, for instance after its last stack is taken.
        return (PlacedItemBlockEntity) level.getBlockEntity(PLACED);
    }
}

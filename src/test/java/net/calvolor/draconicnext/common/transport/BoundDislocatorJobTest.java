/*
 * Tests bound dislocators on the shared test server: a pair item split into two halves that point
 * at each other by link id, and a player link keyed by its maker's UUID. Each test makes the items
 * by using an unbound dislocator. It hands or places the second half somewhere, then ticks the
 * server so the half's position is recorded in BoundLinkData. Finally it uses the first half and
 * checks the user's position, rotation, cooldown or last chat message key. setUp resets the shared
 * player and adds a second player 100 blocks east, and tearDown removes that player again.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bound dislocators: a pair of halves or a player link, where the partner is reported, the tooltip's query, cooldowns. */
class BoundDislocatorJobTest {
    /**
     * Base x coordinate; every position in this class is an offset from it, and the (int) casts
     * below are exact because it is whole.
     */
    private static final double X = 402_000;
    /**
     * The shared test player from TestServer, reset in setUp rather than recreated.
     */
    private ServerPlayer player;
    /**
     * A second player made afresh for each test with a random UUID, used as the carrier of the
     * other half or the user of a link.
     */
    private ServerPlayer other;

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // Ticking cooldowns 300 times clears anything a previous test left, since the longest
        // cooldown checked here is 200 ticks.
        for (int i = 0; i < 300; i++) player.getCooldowns().tick();
        // Yaw 0 faces +z, which is why arrivals in front of a player land at z + 1.5.
        player.snapTo(X, 64, 0, 0, 0);
        other = new ServerPlayer(TestServer.get(), TestServer.get().overworld(), new GameProfile(UUID.randomUUID(), "Other"));
        other.snapTo(X + 100, 64, 0, 0, 0);
        // Registers the new player with the server's player list and level, so it is ticked and
        // its inventory is seen by the carried-half reports.
        TestServer.get().getPlayerList().placeNewPlayer(other);
    }

    @AfterEach
    void tearDown() {
        // Removing the player keeps the players made by each setUp from piling up on the shared
        // server.
        TestServer.get().getPlayerList().remove(other);
    }

    @Test
    void aHalfTakesItsHolderToThePlayerCarryingTheOtherHalf() {
        ItemStack a = makePair();
        ItemStack b = takeOtherHalf(a);
        other.getInventory().add(b);
        TestServer.tick(40); // carried halves report every 40 ticks

        // The first use has no cooldown, so it teleports straight to the carrier of half B.
        use(player, a);
        // 1.5 blocks in front of the carrier (who faces +z), turned towards them.
        assertEquals(new Vec3(X + 100, 64, 1.5), player.position());
        // Turned towards a carrier facing +z means facing -z; wrapDegrees(180F) gives -180F, the
        // form getYRot is compared in.
        assertEquals(net.minecraft.util.Mth.wrapDegrees(180F), player.getYRot());

        // 60 ticks of cooldown in one dimension.
        player.snapTo(X, 64, 0, 0, 0);
        // 58 ticks after the first use the 60-tick cooldown is still running, so this use is
        // refused.
        TestServer.tick(58);
        use(player, a);
        assertEquals(new Vec3(X, 64, 0), player.position());
        assertEquals("info.de.bound_dislocator.recharging", lastMessage(player));
        // Two more ticks make 60 since the first use, ending the cooldown.
        TestServer.tick(2);
        use(player, a);
        assertEquals(new Vec3(X + 100, 64, 1.5), player.position());
    }

    @Test
    void aPlayerLinkTakesOthersToItsMaker() {
        ItemStack unbound = new ItemStack(TransportContent.get().playerDislocator.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, unbound);
        unbound.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Using the unbound item replaces the held stack, so the bound link is read back from the
        // hand.
        ItemStack link = player.getMainHandItem();
        assertEquals(player.getUUID(), BoundDislocatorItem.link(link).key());

        use(player, link);
        assertEquals("info.de.bound_dislocator.bound_to_self", lastMessage(player));
        assertEquals(new Vec3(X, 64, 0), player.position());

        // Clearing the maker's hand means the same ItemStack object is not held by both players.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        other.setItemInHand(InteractionHand.MAIN_HAND, link);
        use(other, link);
        // The user arrives 1.5 blocks in front of the maker, who stands at z 0 facing +z.
        assertEquals(new Vec3(X, 64, 1.5), other.position());
        TestServer.tick(199);
        // Ticks 199 and 200 bracket the end of the 200-tick player-link cooldown.
        assertTrue(other.getCooldowns().isOnCooldown(link), "player links cool down for 200 ticks");
        TestServer.tick(1);
        assertFalse(other.getCooldowns().isOnCooldown(link));
    }

    @Test
    void aHalfInAPedestalIsTheArrivalAndTheTooltipAsksTheServerWhereItIs() {
        ItemStack a = makePair();
        ItemStack b = takeOtherHalf(a);
        ServerLevel level = player.level();
        // The pedestal sits 200 blocks east of the player, far from where other is standing.
        BlockPos pedestal = new BlockPos((int) X + 200, 64, 0);
        level.setBlock(pedestal, DraconicNext.content().blocks.get("dislocator_pedestal").get().defaultBlockState(), Block.UPDATE_ALL);
        level.getBlockState(pedestal).useItemOn(b, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pedestal), Direction.UP, pedestal, false));
        // An empty stack shows the pedestal took the half out of the passed stack.
        assertTrue(b.isEmpty());

        BoundLink link = BoundDislocatorItem.link(a);
        // The first tooltip call sends the query; its lines are ignored because the answer has not
        // arrived yet.
        tooltip(a);
        TestServer.tick(1); // the query goes to the server, its answer back to the client
        // Index 1 is the tooltip line that names the partner's position and dimension.
        assertEquals("Linked to: " + pedestal.getX() + ", 64, 0 (minecraft:overworld)", tooltip(a).get(1));

        // The server answers only about the partner of a half the asker carries.
        String stranger = new BoundLink(UUID.randomUUID(), 1, "").linkId();
        BoundLinkCache.describe(stranger);
        TestServer.tick(1);
        assertEquals("Linked to: unknown place",
                BoundLinkCache.describe(stranger).getString());

        use(player, a);
        // The arrival is on top of the pedestal at its block centre: x + 0.5, y 64 + 1, z 0.5.
        assertEquals(new Vec3(pedestal.getX() + 0.5, 65, 0.5), player.position());
        assertNotNull(BoundLinkData.get(TestServer.get()).get(link.linkId()), "the used half reports where it is");
        // Removes the pedestal so a later test does not find it or its half.
        level.setBlock(pedestal, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void aCarriedHalfsMovesAreSavedAndALostHalfIsForgotten() {
        ItemStack a = makePair();
        ItemStack b = takeOtherHalf(a);
        String id = BoundDislocatorItem.link(b).linkId();
        other.getInventory().add(b);
        TestServer.tick(40);
        BoundLinkData data = BoundLinkData.get(TestServer.get());
        // Clearing the dirty flag after the first report makes the check below see only the save
        // caused by the move.
        data.setDirty(false);

        other.snapTo(X + 300, 64, 0, 0, 0);
        // Another 40 ticks lets the next report pick up the carrier's new position.
        TestServer.tick(40);
        assertEquals(new BlockPos((int) X + 300, 64, 0), data.get(id).pos());
        assertTrue(data.isDirty(), "the carried half's new position is saved");

        // Emptying the carrier's inventory loses half B; the next use finds no target and drops
        // the stored entry.
        other.getInventory().clearContent();
        use(player, a);
        assertEquals(new Vec3(X, 64, 0), player.position());
        assertEquals("info.de.bound_dislocator.cant_find_target", lastMessage(player));
        assertNull(data.get(id));
    }

    /** The player uses an unbound pair dislocator: the held one becomes half A, half B goes into the inventory. */
    private ItemStack makePair() {
        ItemStack unbound = new ItemStack(TransportContent.get().p2pDislocator.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, unbound);
        unbound.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // The use replaces the held stack, so the bound half A is taken from the hand rather than
        // from unbound.
        return player.getMainHandItem();
    }

    /**
     * Returns half B removed from the player's inventory, asserting that it is the partner half A
     * points at; throws if no other linked stack exists.
     */
    private ItemStack takeOtherHalf(ItemStack a) {
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Identity comparison skips half A itself, which also has a link and sits in the hand
            // slot of the same inventory.
            if (stack != a && BoundDislocatorItem.link(stack) != null) {
                assertEquals(BoundDislocatorItem.link(a).partnerId(), BoundDislocatorItem.link(stack).linkId());
                return inventory.removeItemNoUpdate(slot);
            }
        }
        throw new AssertionError("no second half");
    }

    private static void use(ServerPlayer user, ItemStack stack) {
        // Only the level, user and hand are passed, so the stack must be the one in the user's
        // main hand; the argument just picks which item's use runs.
        stack.getItem().use(user.level(), user, InteractionHand.MAIN_HAND);
    }

    private static List<String> tooltip(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        // Collects each tooltip line as plain text, with an empty context, the default display and
        // the normal flag.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    private static String lastMessage(ServerPlayer target) {
        var messages = target.receivedMessages();
        // Gives the translation key of the last message the player got, or null if none; the cast
        // expects a MutableComponent.
        return messages.isEmpty() ? null : ((net.minecraft.network.chat.MutableComponent) messages.getLast().text()).getKey();
    }
}

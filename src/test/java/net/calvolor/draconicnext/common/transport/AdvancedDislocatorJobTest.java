/*
 * Tests the advanced dislocator. Payloads sent from the client edit the list of named destinations
 * stored on the held stack, and each send is followed by one server tick. data and names read that
 * stack back after every step. setUp gives the shared player a new dislocator at X, and the
 * after-test step returns the player to the overworld.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorPayload.Action;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The advanced dislocator: named destinations edited through its payload, pearl fuel, travel, shift+scroll. */
class AdvancedDislocatorJobTest {
    /**
     * Base x of the player's start position; each destination records where the player stood when
     * it was added.
     */
    private static final double X = 401_000;
    private ServerPlayer player;
    private ItemStack dislocator;

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.setShiftKeyDown(false);
        dislocator = new ItemStack(TransportContent.get().advancedDislocator.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, dislocator);
        // The player starts here, so an ADD right away records a destination at X, 64, 0.
        moveTo(X, 64, 0);
    }

    @AfterEach
    void backToTheOverworld() {
        // Brings the player back even when a test failed while it was still in the Nether.
        player.teleport(new TeleportTransition(TestServer.get().overworld(), new Vec3(X, 64, 0), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
    }

    @Test
    void destinationsAreAddedFuelledAndTravelledTo() {
        send(Action.ADD, 0, 0, "home");
        moveTo(X + 2000, 70, 0);
        // The spaces around the name are trimmed. The new entry becomes the selected one, index 1.
        send(Action.ADD, 0, 0, "  mine  ");
        assertEquals(List.of("home", "mine"), names());
        assertEquals(1, data().selected());
        // RENAME acts on entry 0, "home", and SELECT 0 then shows its new name.
        send(Action.RENAME, 0, 0, "base");
        send(Action.SELECT, 0, 0, "");
        assertEquals("base", data().selectedEntry().name());

        player.getInventory().add(new ItemStack(Items.ENDER_PEARL, 3));
        // Value 0 takes one pearl for 4 fuel. Value 1 takes the other two for 8 more, 12 in all.
        send(Action.ADD_FUEL, 0, 0, "");
        assertEquals(4, data().fuel());
        send(Action.ADD_FUEL, 0, 1, "");
        assertEquals(12, data().fuel());
        assertEquals(0, player.getInventory().countItem(Items.ENDER_PEARL));

        // 2000 blocks: 1 + floor(2000 / 1024) = 2 fuel; no health strain.
        dislocator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(new Vec3(X, 64, 0), player.position());
        assertEquals(10, data().fuel());
        assertEquals(player.getMaxHealth(), player.getHealth());

        // TELEPORT selects the entry and travels to it.
        send(Action.TELEPORT, 1, 0, "");
        assertEquals(new Vec3(X + 2000, 70, 0), player.position());
        assertEquals(1, data().selected());
        assertEquals(8, data().fuel());
    }

    @Test
    void lockedEntriesRefuseEditsAndMovesFollowTheSelection() {
        // All three entries are recorded at X.
        send(Action.ADD, 0, 0, "a");
        send(Action.ADD, 0, 0, "b");
        send(Action.ADD, 0, 0, "c");
        // Value 1 locks entry 1; the same action with 0 later unlocks it.
        send(Action.LOCK, 1, 1, "");
        moveTo(X + 50, 64, 0);
        send(Action.RENAME, 1, 0, "renamed");
        send(Action.SET_HERE, 1, 0, "");
        send(Action.REMOVE, 1, 0, "");
        // While locked, entry 1 keeps its name, its place and its position at X, after the player
        // has moved to X + 50.
        assertEquals(List.of("a", "b", "c"), names());
        assertEquals(X, data().entry(1).destination().x());

        send(Action.LOCK, 1, 0, "");
        send(Action.SET_HERE, 1, 0, "");
        assertEquals(X + 50, data().entry(1).destination().x());
        // Value 1 moves entry 2 up one place. The selection was on c, the last entry added, and it
        // moves with c to index 1.
        send(Action.MOVE, 2, 1, "");
        assertEquals(List.of("a", "c", "b"), names());
        assertEquals(1, data().selected());
        send(Action.MOVE, 0, 1, "");
        assertEquals(List.of("a", "c", "b"), names(), "the first entry cannot move up");
        send(Action.SELECT, 2, 0, "");
        // Removing the selected last entry leaves index 1 selected.
        send(Action.REMOVE, 2, 0, "");
        assertEquals(List.of("a", "c"), names());
        assertEquals(1, data().selected());
    }

    @Test
    void tripsNeedFuelAndPearlsNeedRoom() {
        send(Action.ADD, 0, 0, "spot");
        moveTo(X + 10, 64, 0);
        // The new dislocator has no fuel, so the player stays at X + 10.
        dislocator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(new Vec3(X + 10, 64, 0), player.position());
        assertEquals("msg.teleporterOutOfFuel.txt", lastMessage());

        send(Action.ADD_FUEL, 0, 0, "");
        // ADD_FUEL with no pearls in the inventory sends its own message.
        assertEquals("msg.teleporterOutOfPearls.txt", lastMessage());

        // Across dimensions a trip costs 5 fuel: 4 is short.
        AdvancedDislocatorItem.setData(dislocator, data().withFuel(4));
        player.teleport(new TeleportTransition(TestServer.get().getLevel(Level.NETHER), new Vec3(X, 64, 0),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        dislocator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(Level.NETHER, player.level().dimension());
        AdvancedDislocatorItem.setData(dislocator, data().withFuel(5));
        dislocator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(0, data().fuel());

        // At 510 fuel, adding pearls is refused with a tank-full message and both pearls stay in
        // the inventory.
        AdvancedDislocatorItem.setData(dislocator, data().withFuel(510));
        player.getInventory().add(new ItemStack(Items.ENDER_PEARL, 2));
        send(Action.ADD_FUEL, 0, 1, "");
        assertEquals("message.draconicnext.dislocator_tank_full", lastMessage());
        assertEquals(2, player.getInventory().countItem(Items.ENDER_PEARL));
    }

    @Test
    void shiftScrollOnTheClientCyclesTheSelection() {
        send(Action.ADD, 0, 0, "a");
        send(Action.ADD, 0, 0, "b");
        send(Action.ADD, 0, 0, "c");
        send(Action.SELECT, 0, 0, "");
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Scroll total before the test. If the dislocator takes the wheel, this total does not
            // change.
            double before = minecraft.mouseHandler.accumulatedScroll();
            player.setShiftKeyDown(true);
            TestServer.tick(1); // the local player sneaks, holding the dislocator, as the server's player does
            // Scrolling down moves the selection from 0 to 1.
            minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0, -1);
            TestServer.tick(1);
            assertEquals(1, data().selected());
            // Two steps up go from 1 to 0 and then wrap to 2.
            minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0, 1);
            minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0, 1);
            TestServer.tick(1);
            assertEquals(2, data().selected(), "scrolling up from the first entry wraps to the last");
            assertEquals(before, minecraft.mouseHandler.accumulatedScroll(), "the dislocator took the wheel");

            player.setShiftKeyDown(false);
            TestServer.tick(1);
            // Without sneaking the wheel reaches the game again. The selection stays and the
            // scroll total grows by 1.
            minecraft.mouseHandler.onScroll(minecraft.getWindow().handle(), 0, 1);
            TestServer.tick(1);
            assertEquals(2, data().selected());
            assertEquals(before + 1, minecraft.mouseHandler.accumulatedScroll());
        } finally {
            // Clears sneaking even when an assert fails, so the shared player is not left
            // sneaking.
            player.setShiftKeyDown(false);
        }
    }

    /**
     * The payload carries an entry index, a number whose meaning depends on the action, and text.
     * One tick lets the server apply it before the caller reads data.
     */
    private void send(Action action, int index, int value, String text) {
        ClientPlayNetworking.send(new AdvancedDislocatorPayload(action, index, value, text));
        TestServer.tick(1);
    }

    /**
     * Reads the destinations, selection and fuel from the test's dislocator stack.
     */
    private AdvancedDislocatorData data() {
        return AdvancedDislocatorItem.data(dislocator);
    }

    private List<String> names() {
        return data().destinations().stream().map(AdvancedDislocatorData.Entry::name).toList();
    }

    private void moveTo(double x, double y, double z) {
        player.snapTo(x, y, z, 0, 0);
    }

    /**
     * The tests compare message keys rather than translated text. It fails first when the player
     * has received no message at all.
     */
    private String lastMessage() {
        var messages = player.receivedMessages();
        assertTrue(!messages.isEmpty());
        return ((net.minecraft.network.chat.MutableComponent) messages.getLast().text()).getKey();
    }
}

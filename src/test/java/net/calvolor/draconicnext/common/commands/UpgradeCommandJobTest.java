/*
 * Drives the /de_upgrade command on a running test server, as the shared test player holding an
 * item in the main hand, and checks both the command's return value and the upgrade level read
 * back from the held stack. Each test starts and ends with an empty inventory. Replies are
 * captured in a list instead of going to chat, so tests can compare the exact message text. The
 * command returns 1 on success and 0 for each refusal shown: an upgrade the item does not take, an
 * unknown name, an item that cannot be upgraded, an empty hand, and too low a permission level.
 */
package net.calvolor.draconicnext.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.tools.UpgradableItem;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /de_upgrade on the held upgradable item: list, clear, set a level (clamped to the item's maximum). */
class UpgradeCommandJobTest {
    /**
     * Reply strings from the commands run in the current test, in arrival order; cleared before
     * each test so the exact-list check in the first test sees only that test's replies.
     */
    private final List<String> messages = new ArrayList<>();
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // The same server player is reused across tests, so its inventory is emptied here and
        // again after each test to keep held items from carrying over.
        player = TestServer.player();
        player.getInventory().clearContent();
        messages.clear();
    }

    @AfterEach
    void tearDown() {
        player.getInventory().clearContent();
    }

    /** Runs the command as the player (with the given permission level), its replies kept in messages. */
    private int run(String command, int permission) {
        // Accepts both success and failure feedback so refusals are recorded too;
        // shouldInformAdmins false keeps the reply from also going to operators.
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { messages.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // The source sits at the overworld origin but carries the player as its entity, so the
        // command can read the player's main-hand item; the permission argument decides whether
        // the command's requirement passes.
        CommandSourceStack source = new CommandSourceStack(chat, Vec3.ZERO, TestServer.get().overworld(), permission,
                "Player", player.getName(), TestServer.get(), player);
        // Returns the command's integer result, which these tests read as 1 for success and 0 for
        // refusal.
        return TestServer.get().getCommands().performPrefixedCommand(source, command);
    }

    private ItemStack holdCapacitor() {
        // A fresh wyvern capacitor from the mod's item registry; the same stack object is put in
        // the hand and returned, so later reads of its upgrades see what the command wrote.
        ItemStack capacitor = new ItemStack(DraconicNext.content().items.get("wyvern_capacitor").get());
        player.setItemInHand(InteractionHand.MAIN_HAND, capacitor);
        return capacitor;
    }

    @Test
    void setListAndClearTheHeldItemsUpgrades() {
        ItemStack capacitor = holdCapacitor();
        // Level 1 is within range, so it is stored as given.
        assertEquals(1, run("/de_upgrade rf_cap 1", Commands.LEVEL_OWNERS));
        assertEquals(1, UpgradableItem.level(capacitor, ToolUpgrade.RF_CAPACITY));
        // Above the item's maximum the level is clamped to it.
        assertEquals(1, run("/de_upgrade rf_cap 9", Commands.LEVEL_OWNERS));
        // The cap is read from the item itself, not written into the test; for example, with a
        // maximum of 3, the request for 9 stores 3.
        int max = ((UpgradableItem) capacitor.getItem()).maxUpgradeLevel(capacitor, ToolUpgrade.RF_CAPACITY);
        assertEquals(max, UpgradableItem.level(capacitor, ToolUpgrade.RF_CAPACITY));
        assertEquals(1, run("/de_upgrade list", Commands.LEVEL_OWNERS));
        // list answers with one line per upgrade in the form name (level); because the list must
        // match exactly, this also shows the two set commands added no reply.
        assertEquals(List.of("rf_cap (" + max + ")"), messages);
        assertEquals(1, run("/de_upgrade clear", Commands.LEVEL_OWNERS));
        assertEquals(0, UpgradableItem.level(capacitor, ToolUpgrade.RF_CAPACITY));
        // Clearing removes the upgrades component from the stack entirely rather than leaving it
        // with zero levels.
        assertFalse(capacitor.has(net.calvolor.draconicnext.common.tools.ToolsContent.get().upgrades.get()));
    }

    @Test
    void refusesWhatCannotBeUpgraded() {
        ItemStack capacitor = holdCapacitor();
        // dig_speed is a known upgrade that the capacitor does not take, and nonsense names no
        // upgrade at all; both are refused and leave the stack unchanged.
        assertEquals(0, run("/de_upgrade dig_speed 2", Commands.LEVEL_OWNERS));
        assertEquals(0, run("/de_upgrade nonsense 2", Commands.LEVEL_OWNERS));
        assertEquals(0, UpgradableItem.level(capacitor, ToolUpgrade.DIG_SPEED));
        // An arrow is an ordinary item with no upgrade support, which gives the can't-be-upgraded
        // reply.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ARROW));
        assertEquals(0, run("/de_upgrade list", Commands.LEVEL_OWNERS));
        // An empty main hand gives the hold-an-item reply.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(0, run("/de_upgrade clear", Commands.LEVEL_OWNERS));
        // The whole reply list is passed as the failure text, so a mismatch shows every reply
        // received.
        assertTrue(messages.stream().anyMatch(m -> m.equals("That upgrade doesn't exist for this item.")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.equals("That item can't be upgraded.")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.equals("Hold an item in your main hand.")), messages.toString());
    }

    @Test
    void needsOwnerPermission() {
        ItemStack capacitor = holdCapacitor();
        // Gamemaster level is below owner level, so the command is refused and the level stays 0.
        assertEquals(0, run("/de_upgrade rf_cap 1", Commands.LEVEL_GAMEMASTERS));
        assertEquals(0, UpgradableItem.level(capacitor, ToolUpgrade.RF_CAPACITY));
    }
}

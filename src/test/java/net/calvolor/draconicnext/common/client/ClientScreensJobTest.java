package net.calvolor.draconicnext.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;
import net.calvolor.draconicnext.common.client.machine.EnergyCoreScreen;
import net.calvolor.draconicnext.common.client.machine.FlowGateScreen;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.tools.ToolsContent;
import net.calvolor.draconicnext.common.tools.client.ConfigureToolScreen;
import net.calvolor.draconicnext.common.tools.client.ToolConfigScreen;
import net.calvolor.draconicnext.common.tools.client.ToolsClient;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client's screens as the client start opens them: the server opens a menu, a tick later the client shows the
 * registered screen over its own copy of the menu (same container id, data in step), a click on a button reaches the
 * server's menu or payload handler, and closing the screen closes the server's menu.
 */
class ClientScreensJobTest {
    /**
     * This test's own column, apart from the effects test's 900_100.
     */
    private static final int X = 900_000;
    private final Minecraft minecraft = Minecraft.getInstance();
    private ServerPlayer player;
    private Vec3 home;
    /**
     * Game mode and position are saved so that leave() can restore them.
     */
    private GameType mode;

    @BeforeEach
    void inGame() {
        player = TestServer.player();
        home = player.position();
        mode = player.gameMode();
        player.setGameMode(GameType.CREATIVE);
        player.teleportTo(X + 0.5, 64, 0.5);
    }

    @AfterEach
    void leave() {
        // The client's screen is dropped and the server's menu closed, so a failed test leaves
        // nothing open for the next one.
        minecraft.setScreen(null);
        player.closeContainer();
        player.teleportTo(home.x, home.y, home.z);
        player.setGameMode(mode);
    }

    /** Every menu type of the mod opened by the server gets its screen, which builds its widgets (or shows its slots); it closes with the menu. */
    @Test
    void everyMenuScreenBuildsItsWidgets() {
        List<String> failures = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.MENU.keySet()) {
            // Only this mod's menu types; vanilla's are not checked.
            if (!id.getNamespace().equals(DraconicNext.MOD_ID)) continue;
            MenuType<?> type = BuiltInRegistries.MENU.getValue(id);
            try {
                // The menu is made straight from its type, with no machine or tool behind it.
                player.openMenu(new SimpleMenuProvider((containerId, inventory, p) -> type.create(containerId, inventory), Component.literal("test")));
                // Kept so the next check can tell whether the server replaced it, which means it
                // closed this menu.
                AbstractContainerMenu opened = player.containerMenu;
                TestServer.tick(1);
                boolean invalid = player.containerMenu != opened;
                if (invalid) { // without its machine or tool the menu is not valid: the server closed it; its screen is built here
                    Inventory inventory = minecraft.player.getInventory();
                    // Built with the same container id, so the id check below holds for the screen
                    // made here as well.
                    minecraft.setScreen(MenuScreens.create(type, type.create(opened.containerId, inventory), inventory, Component.literal("test")));
                }
                // Fails on no menu screen at all, a screen for another type, or a screen over
                // another container.
                if (!(minecraft.screen() instanceof MenuAccess<?> screen) || screen.getMenu().getType() != type
                        || screen.getMenu().containerId != opened.containerId) {
                    failures.add(id + ": no screen for the menu, but " + minecraft.screen());
                } else if (minecraft.screen().children().isEmpty() && screen.getMenu().slots.isEmpty()) {
                    failures.add(id + ": neither widgets nor slots");
                }
                player.closeContainer();
                TestServer.tick(1);
                // A screen made by the client has no server menu whose close would remove it, so
                // it is dropped here before the stay-open check.
                if (invalid) minecraft.setScreen(null);
                if (minecraft.screen() != null) failures.add(id + ": the screen stayed open");
            } catch (RuntimeException e) {
                failures.add(id + ": " + e);
            }
        }
        // Compared with an empty list so that the assertion prints every failure at once.
        assertEquals(List.of(), failures);
    }

    /** A machine screen's button reaches the menu's clickMenuButton: the energy core's tier up. */
    @Test
    void energyCoreTierButtonChangesTheCore() {
        BlockPos pos = new BlockPos(X, 64, 0);
        EnergyCoreBlockEntity core = place("energy_storage_core", pos, EnergyCoreBlockEntity.class);
        // Read before the click; the button has to raise it by exactly one.
        int tier = core.controller().tier();
        Screen screen = useAndOpen(pos);
        assertInstanceOf(EnergyCoreScreen.class, screen);
        click(screen, button(screen, "Tier Up"));
        TestServer.tick(1);
        assertEquals(tier + 1, core.controller().tier());
        AbstractContainerMenu client = ((MenuAccess<?>) screen).getMenu();
        // Each data slot of the client's copy must equal the server's one tick after the change.
        for (int i = 0; i < client.getDataSlotCount(); i++) assertEquals(player.containerMenu.getData(i), client.getData(i), "data slot " + i);
        screen.onClose();
        TestServer.tick(1);
        // Back on the inventory menu means the server closed the menu that was opened.
        assertSame(player.inventoryMenu, player.containerMenu, "closing the screen closes the menu");
    }

    /** A screen that talks through its own payload: the flux gate's response curve, cycled from its button. */
    @Test
    void fluxGateCurveButtonReachesTheGate() {
        BlockPos pos = new BlockPos(X, 64, 4);
        FlowGateBlockEntity gate = place("flux_gate", pos, FlowGateBlockEntity.class);
        // Compared by reference below, so the click has to leave a different response.
        FlowGateController.Response before = gate.controller().response();
        Screen screen = useAndOpen(pos);
        assertInstanceOf(FlowGateScreen.class, screen);
        click(screen, button(screen, "Response"));
        TestServer.tick(1);
        assertFalse(before == gate.controller().response(), "the curve did not change");
        // Out of the player's reach the menu closes on the server's tick, and its screen with it.
        player.teleportTo(X + 20.5, 64, 0.5);
        // The player now stands 20 blocks along x from the gate, and one server tick closes the
        // menu.
        TestServer.tick(1);
        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(minecraft.screen());
    }

    /** A screen without a menu, opened from its key: the tool config's right click on a tool cycles its profile. */
    @Test
    void toolConfigKeyOpensTheScreenAndItsClickReachesTheTool() {
        ItemStack pick = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("wyvern_pick")));
        // Slot 9, the first main-inventory slot, is the cell that the click below aims at.
        player.getInventory().setItem(9, pick.copy());
        try {
            // Clicking the mapping stands in for a key press; the screen appears on the next tick.
            ToolsClient.TOOL_CONFIG.click();
            TestServer.tick(1);
            Screen screen = assertInstanceOf(ToolConfigScreen.class, minecraft.gui.screen());
            // The first cell of the main inventory grid (slot 9): the panel is centred, 202 by 124, the grid 32 in, 20 down.
            int x = screen.width / 2 - 101 + 32 + 9;
            // For a 480 by 270 screen: x = 240 - 101 + 32 + 9 = 180, y = 135 - 62 + 20 + 9 = 102.
            int y = screen.height / 2 - 62 + 20 + 9;
            // Button 1 is the right mouse button; the screen must report the click as handled.
            assertTrue(screen.mouseClicked(new MouseButtonEvent(x, y, 1), false));
            TestServer.tick(1);
            // After one right click the selected profile on the stack in slot 9 reads 1.
            assertEquals(1, player.getInventory().getItem(9).get(ToolsContent.get().config.get()).selected());
            // A left click opens the tool's own settings screen, built with its widgets.
            assertTrue(screen.mouseClicked(new MouseButtonEvent(x, y, 0), false));
            Screen configure = assertInstanceOf(ConfigureToolScreen.class, minecraft.gui.screen());
            assertFalse(configure.children().isEmpty());
        } finally {
            // Emptied even when the test fails, so the tool does not stay in slot 9 for later
            // tests.
            player.getInventory().setItem(9, ItemStack.EMPTY);
        }
    }

    private ServerLevel level() {
        return TestServer.player().level();
    }

    /**
     * Places the block with flag 3 and fails unless its block entity is of the given class.
     */
    private <T> T place(String name, BlockPos pos, Class<T> type) {
        Block block = BuiltInRegistries.BLOCK.getValue(DraconicNext.id(name));
        level().setBlock(pos, block.defaultBlockState(), 3);
        return assertInstanceOf(type, level().getBlockEntity(pos));
    }

    /** The player uses the block (the server opens its menu); a tick later the client shows the screen for that menu. */
    private Screen useAndOpen(BlockPos pos) {
        // Called on the block state directly, as a use with an empty hand on the block's top face.
        level().getBlockState(pos).useWithoutItem(level(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The server opens the menu at once; the client learns of it only on the next tick.
        assertTrue(player.containerMenu != player.inventoryMenu, "no menu opened");
        TestServer.tick(1);
        return minecraft.screen();
    }

    private static Button button(Screen screen, String labelStart) {
        // The first button whose label starts with the text; if none, the error lists every button
        // label on the screen.
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.label().startsWith(labelStart)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + labelStart + " in " + screen.children().stream()
                        .filter(Button.class::isInstance).map(b -> ((Button) b).label()).toList()));
    }

    private static void click(Screen screen, Button button) {
        // Press and release both land one pixel inside the button's top-left corner, and both must
        // be handled.
        assertTrue(screen.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0), false));
        assertTrue(screen.mouseReleased(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0)));
    }
}

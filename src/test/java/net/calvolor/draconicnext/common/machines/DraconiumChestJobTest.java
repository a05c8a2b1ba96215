/*
 * Checks the draconium chest: the block is placed by using its item on the block below, the menu
 * is opened by a block use, and slots and buttons are driven through the menu. Energy goes in
 * through the Fabric energy lookup, the block is broken with the survival game mode, and the
 * dropped item is placed again. tearDown closes the menu, clears the inventory and discards item
 * entities across the test area, so leftover drops cannot change later drop counts.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The draconium chest as the Fabric start joins it: placed, opened, filled, powered, broken and placed again. */
class DraconiumChestJobTest {
    /**
     * The tests use X to X+50 in steps of 10, each inside the area tearDown clears.
     */
    private static final int X = 700_200;

    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        // The shared player may have been left in another dimension.
        if (player.level() != level) {
            player.teleport(new TeleportTransition(level, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    @AfterEach
    void tearDown() {
        player.closeContainer();
        player.getInventory().clearContent();
        // The box from X to X+100 covers every test's chest and the spot where one is placed
        // again.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(X, 0, -50, X + 100, 128, 50)).forEach(Entity::discard);
    }

    /** 260 storage slots filled from the player; colour and mode from the menu; all kept on the broken chest's item. */
    @Test
    void brokenChestKeepsItsContentsColourAndMode() {
        BlockPos pos = new BlockPos(X, 64, 0);
        placeChest(pos, new ItemStack(item("draconium_chest")));
        DraconiumChestMenu menu = open(pos);
        // Counts only menu slots backed by the chest with a container index below CHEST_SLOTS,
        // leaving out the player, grid, core and other slots.
        assertEquals(260, menu.slots.stream().filter(slot -> slot.container instanceof DraconiumChestBlockEntity
                && slot.getContainerSlot() < DraconiumChestBlockEntity.CHEST_SLOTS).count());
        player.getInventory().setItem(0, new ItemStack(item("draconium_ingot"), 40));
        // Shift-clicking the player slot returns the moved stack, and all 40 ingots go in.
        assertEquals(40, menu.quickMoveStack(player, DraconiumChestMenu.PLAYER).getCount());
        // Puts 3 dust in the first crafting grid slot, to check that the grid is kept too.
        menu.getSlot(DraconiumChestMenu.GRID).set(new ItemStack(item("draconium_dust"), 3));
        // The button id carries the RGB colour in its low bits with COLOUR_FLAG set.
        assertTrue(menu.clickMenuButton(player, DraconiumChestMenu.COLOUR_FLAG | 0x33CC11));
        // A bare smelt-mode ordinal as the button id sets the mode.
        assertTrue(menu.clickMenuButton(player, DraconiumChestBlockEntity.AutoSmeltMode.LOCK.ordinal()));
        assertEquals(0x33CC11, menu.colour());
        player.closeContainer();

        // Breaks the block as a survival player would, so it drops its item.
        assertTrue(player.gameMode.destroyBlock(pos));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Exactly one drop: the contents travel inside the chest item instead of spilling.
        assertEquals(1, drops.size());
        ItemStack dropped = drops.getFirst().getItem();
        assertTrue(dropped.is(item("draconium_chest")));

        BlockPos again = pos.offset(3, 0, 0);
        // Placing the dropped item 3 blocks over must restore the storage, the grid, the colour
        // and the mode.
        DraconiumChestBlockEntity chest = placeChest(again, dropped);
        assertEquals(40, chest.getItem(0).getCount());
        assertTrue(chest.getItem(0).is(item("draconium_ingot")));
        // The 3 dust came back in the crafting grid.
        assertEquals(3, chest.crafting.getFirst().getCount());
        assertEquals(0x33CC11, chest.colour());
        assertEquals(DraconiumChestBlockEntity.AutoSmeltMode.LOCK, chest.mode());
    }

    /** A filled chest is no item the chest takes; an empty broken chest drops a plain item. */
    @Test
    void chestItemsWithContentsStayOut() {
        BlockPos pos = new BlockPos(X + 10, 64, 0);
        ItemStack filled = new ItemStack(item("draconium_chest"));
        // A chest item that carries one ingot as its contents component.
        filled.set(MachinesContent.get().chestContents.get(), ChestContents.of(List.of(new ItemStack(item("draconium_ingot")))));
        placeChest(pos, new ItemStack(item("draconium_chest")));
        DraconiumChestMenu menu = open(pos);
        player.getInventory().setItem(0, filled);
        // The shift-click moves nothing, and slot 0 still holds the very same stack.
        assertTrue(menu.quickMoveStack(player, DraconiumChestMenu.PLAYER).isEmpty());
        assertSame(filled, player.getInventory().getItem(0));
        // The slot is emptied so the inventory holds nothing else when the chest is broken.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        player.closeContainer();

        assertTrue(player.gameMode.destroyBlock(pos));
        ItemStack dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).getFirst().getItem();
        assertTrue(dropped.is(item("draconium_chest")));
        // An empty chest drops an item without the contents component.
        assertFalse(dropped.has(MachinesContent.get().chestContents.get()));
    }

    /** Powered and with a wyvern core, the smelter (mode ALL) smelts the tagged ore into twice the ingots. */
    @Test
    void smelterDoublesOresWithACore() {
        BlockPos pos = new BlockPos(X + 20, 64, 0);
        DraconiumChestBlockEntity chest = placeChest(pos, new ItemStack(item("draconium_chest")));
        // Each insert takes at most 40k RF, so 100k RF takes three calls.
        charge(pos, 100_000L);
        DraconiumChestMenu menu = open(pos);
        menu.getSlot(DraconiumChestBlockEntity.CORE).set(new ItemStack(item("wyvern_core")));
        // Slot 5 is a storage slot. With mode ALL the smelter takes the ore from there.
        menu.getSlot(5).set(new ItemStack(item("draconium_ore"), 4));
        assertTrue(menu.clickMenuButton(player, DraconiumChestBlockEntity.AutoSmeltMode.ALL.ordinal()));
        // One tick lets the chest take up the core and the menu report its cycle.
        TestServer.tick(1);
        assertEquals(60, menu.cycleTicks(), "the wyvern core's cycle");

        TestServer.tick(1_000);
        // 4 ore become 8 ingots with the core's doubling.
        assertEquals(8, count(chest, "draconium_ingot"));
        for (int lane = DraconiumChestBlockEntity.FIRST_FURNACE; lane <= DraconiumChestBlockEntity.LAST_FURNACE; lane++) {
            assertTrue(chest.getItem(lane).isEmpty(), "lane " + lane);
        }
        long spent = 100_000L - chest.energy().amount();
        // 4 × 1,800 = 7,200 RF for the smelting alone, so the spend must be higher.
        assertTrue(spent > 4 * 1_800L, "1800 RF per ore plus the upkeep: " + spent);
    }

    /** Without a core there is no bonus (ore and dust: one ingot each); LOCK keeps the last item of a lane; no energy, no smelting. */
    @Test
    void smelterRules() {
        BlockPos pos = new BlockPos(X + 30, 64, 0);
        DraconiumChestBlockEntity chest = placeChest(pos, new ItemStack(item("draconium_chest")));
        DraconiumChestMenu menu = open(pos);
        // 3 ore in the first furnace lane and 2 dust in the next, before any energy is stored.
        menu.getSlot(DraconiumChestBlockEntity.FIRST_FURNACE).set(new ItemStack(item("draconium_ore"), 3));
        menu.getSlot(DraconiumChestBlockEntity.FIRST_FURNACE + 1).set(new ItemStack(item("draconium_dust"), 2));
        menu.clickMenuButton(player, DraconiumChestBlockEntity.AutoSmeltMode.LOCK.ordinal());
        TestServer.tick(400);
        // 400 ticks without energy smelt nothing.
        assertEquals(0, count(chest, "draconium_ingot"), "no energy");

        charge(pos, 100_000L);
        TestServer.tick(1_000);
        // LOCK leaves one item in each lane: 2 ore plus 1 dust become 3 ingots, one each with no
        // core.
        assertEquals(3, count(chest, "draconium_ingot"));
        assertEquals(1, chest.getItem(DraconiumChestBlockEntity.FIRST_FURNACE).getCount());
        assertEquals(1, chest.getItem(DraconiumChestBlockEntity.FIRST_FURNACE + 1).getCount());
    }

    /** The grid crafts with the server's recipes (here the mod's dislocator copy) and stays in the chest. */
    @Test
    void craftingGridShowsTheRecipeResult() {
        BlockPos pos = new BlockPos(X + 40, 64, 0);
        DraconiumChestBlockEntity chest = placeChest(pos, new ItemStack(item("draconium_chest")));
        DraconiumChestMenu menu = open(pos);
        ItemStack source = new ItemStack(item("dislocator"));
        // A bound dislocator in the overworld at X, 70, 0.
        DislocatorDestination destination = new DislocatorDestination(Level.OVERWORLD, X, 70, 0, 0, 0);
        source.set(DraconicNext.content().dislocatorDestination.get(), destination);
        menu.getSlot(DraconiumChestMenu.GRID).set(source);
        // The bound dislocator and a plain one side by side form the copy recipe.
        menu.getSlot(DraconiumChestMenu.GRID + 1).set(new ItemStack(item("dislocator")));
        ItemStack result = menu.getSlot(DraconiumChestMenu.RESULT).getItem();
        assertTrue(result.is(item("dislocator")), result.toString());
        assertEquals(destination, result.get(DraconicNext.content().dislocatorDestination.get()));
        // The result is only shown, and the grid's source stack is not used up.
        assertEquals(source, chest.crafting.getFirst());
    }

    /** Two players at one chest share its grid: an ingredient taken out by one clears the other's result. */
    @Test
    void sharedGridUpdatesEveryViewersResult() {
        BlockPos pos = new BlockPos(X + 50, 64, 0);
        placeChest(pos, new ItemStack(item("draconium_chest")));
        DraconiumChestMenu menu = open(pos);
        ItemStack source = new ItemStack(item("dislocator"));
        source.set(DraconicNext.content().dislocatorDestination.get(), new DislocatorDestination(Level.OVERWORLD, X, 70, 0, 0, 0));
        menu.getSlot(DraconiumChestMenu.GRID).set(source);
        menu.getSlot(DraconiumChestMenu.GRID + 1).set(new ItemStack(item("dislocator")));
        // A second player is built and joined to the server. The finally block closes its menu and
        // removes it even when an assert fails.
        ServerPlayer other = new ServerPlayer(TestServer.get(), level, new GameProfile(UUID.randomUUID(), "Other"));
        TestServer.get().getPlayerList().placeNewPlayer(other);
        try {
            // It stands on the far side of the chest, 2.5 blocks off, within reach.
            other.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
            level.getBlockState(pos).useWithoutItem(level, other, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            DraconiumChestMenu seen = assertInstanceOf(DraconiumChestMenu.class, other.containerMenu);
            assertTrue(seen.getSlot(DraconiumChestMenu.RESULT).getItem().is(item("dislocator")));

            // Emptying one ingredient through the first player's menu must clear the result in the
            // other player's menu.
            menu.getSlot(DraconiumChestMenu.GRID + 1).set(ItemStack.EMPTY);
            assertTrue(seen.getSlot(DraconiumChestMenu.RESULT).getItem().isEmpty());
        } finally {
            other.closeContainer();
            TestServer.get().getPlayerList().remove(other);
        }
    }

    private static Item item(String name) {
        return DraconicNext.content().items.get(name).get();
    }

    /**
     * Adds up the named item over the storage slots only.
     */
    private static int count(DraconiumChestBlockEntity chest, String name) {
        int count = 0;
        for (int slot = 0; slot < DraconiumChestBlockEntity.CHEST_SLOTS; slot++) {
            if (chest.getItem(slot).is(item(name))) count += chest.getItem(slot).getCount();
        }
        return count;
    }

    /** The player places the chest item against the block below. */
    private DraconiumChestBlockEntity placeChest(BlockPos pos, ItemStack stack) {
        // Clears the spot so the item has room to place the chest.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos below = pos.below();
        // The click hits the top face of the block below, so the chest lands at pos.
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false));
        // useOn places the block from the stack. When the stack carries contents or settings, they
        // go to the new block entity.
        assertTrue(stack.getItem().useOn(context).consumesAction());
        return assertInstanceOf(DraconiumChestBlockEntity.class, level.getBlockEntity(pos));
    }

    /** Charges through the energy endpoint the Fabric start registers (40k RF a call at most). */
    private void charge(BlockPos pos, long amount) {
        EnergyStore store = DraconicNextFabric.ENERGY.find(level, pos, Direction.DOWN);
        while (amount > 0) amount -= store.insert(amount, false);
    }

    private DraconiumChestMenu open(BlockPos pos) {
        // Stands 3 blocks from the chest so the use is in reach.
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Fails unless the right-click was consumed, and then the player's open menu must be the
        // chest's.
        assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit).consumesAction());
        return assertInstanceOf(DraconiumChestMenu.class, player.containerMenu);
    }
}

/*
 * Checks the disenchanter on a live test server: a chosen enchantment leaves the item in slot 0,
 * lands on a book from slot 1 in output slot 2, and costs the player XP levels. The helper
 * `loaded` sets up each machine the same way: an arrow carrying sharpness 3 and the binding curse
 * goes in by sneak-use, two books go straight into slot 1, and the menu is opened. A menu button
 * id is the enchantment's integer id in the registry, so clicking a button picks which enchantment
 * to pull. `setUp` and `tearDown` reset the player's game mode, inventory, levels, sneaking and
 * open menu around each test.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Disenchanter: the chosen enchantment moves onto a book for XP levels. The vanilla enchantments it is tried with come
 * from the test data pack (src/test/resources/data/minecraft).
 */
class DisenchanterJobTest {
    /**
     * Base X coordinate for this class; each test adds its own offset (10, 30, 50), and the other
     * job tests use other bases, so their machines never share a block.
     */
    private static final int X = 101800;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Enchantment registry of the test level, filled in `setUp`; `enchantment` resolves names
     * through it and the tests take button ids from it.
     */
    private Registry<Enchantment> enchantments;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.experienceLevel = 0;
        enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
    }

    @AfterEach
    void tearDown() {
        player.setShiftKeyDown(false);
        player.closeContainer();
        player.experienceLevel = 0;
        player.getInventory().clearContent();
    }

    /**
     * Resolves a vanilla-namespace name to its registry holder; `orElseThrow` fails the test at
     * once if the test data pack lacks that enchantment.
     */
    private Holder<Enchantment> enchantment(String name) {
        return enchantments.get(Identifier.withDefaultNamespace(name)).orElseThrow();
    }

    /** A disenchanter with an arrow (sharpness 3 and the binding curse) and two books put in by sneak-use; its menu open. */
    private DisenchanterBlockEntity loaded(BlockPos pos) {
        level.setBlockAndUpdate(pos, DraconicNext.content().blocks.get("diss_enchanter").get().defaultBlockState());
        ItemStack arrow = new ItemStack(Items.ARROW);
        // Starts from the empty set, adds both enchantments, and is made immutable before it is
        // stored as the arrow's component.
        ItemEnchantments.Mutable on = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        on.set(enchantment("sharpness"), 3);
        on.set(enchantment("binding_curse"), 1);
        arrow.set(DataComponents.ENCHANTMENTS, on.toImmutable());
        DisenchanterBlockEntity machine = (DisenchanterBlockEntity) level.getBlockEntity(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Sneaking makes the use insert the held arrow into the machine instead of opening the
        // menu; the whole stack moves, which the emptiness check below confirms.
        player.setShiftKeyDown(true);
        level.getBlockState(pos).useItemOn(arrow, level, player, InteractionHand.MAIN_HAND, hit);
        player.setShiftKeyDown(false);
        assertTrue(arrow.isEmpty());
        // The books are set into slot 1 directly, not by use, so the test does not depend on how
        // held books are inserted.
        machine.setItem(1, new ItemStack(Items.BOOK, 2));
        // Stands the player on top of the block, within reach, before the plain use that opens the
        // menu.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertInstanceOf(MachineMenu.class, player.containerMenu);
        return machine;
    }

    @Test
    void theChosenEnchantmentGoesOntoABookForLevels() {
        DisenchanterBlockEntity machine = loaded(new BlockPos(X + 10, 100, 10));
        // The price comes from the block entity's own `cost` function with the configured
        // multiplier, so the test follows any change to the config; the player gets that cost plus
        // 2, so exactly 2 levels must remain after paying.
        int cost = DisenchanterBlockEntity.cost(enchantment("sharpness"), 3, DraconicNext.config().tweaks().disenchanterCostMultiplier());
        player.experienceLevel = cost + 2;
        // The button id is sharpness's registry id, which selects it for removal.
        assertTrue(player.containerMenu.clickMenuButton(player, enchantments.getId(enchantment("sharpness").value())));
        assertEquals(2, player.experienceLevel);
        ItemStack book = machine.getItem(2);
        assertTrue(book.is(Items.ENCHANTED_BOOK));
        assertEquals(3, book.get(DataComponents.STORED_ENCHANTMENTS).getLevel(enchantment("sharpness")));
        // The arrow in slot 0 keeps only the curse, and one of the two books has been used.
        ItemEnchantments left = machine.getItem(0).get(DataComponents.ENCHANTMENTS);
        assertEquals(0, left.getLevel(enchantment("sharpness")));
        assertEquals(1, left.getLevel(enchantment("binding_curse")));
        assertEquals(1, machine.getItem(1).getCount());
        // The output slot is taken: nothing more until the book is removed.
        assertFalse(player.containerMenu.clickMenuButton(player, enchantments.getId(enchantment("binding_curse").value())));
    }

    @Test
    void cursesAndTooFewLevelsAreRefused() {
        DisenchanterBlockEntity machine = loaded(new BlockPos(X + 30, 100, 10));
        player.experienceLevel = 1000;
        // The curse is refused even with 1000 levels, so the refusal does not depend on cost.
        assertFalse(player.containerMenu.clickMenuButton(player, enchantments.getId(enchantment("binding_curse").value())));
        // One level is too few for sharpness 3, so this click must fail as well.
        player.experienceLevel = 1;
        assertFalse(player.containerMenu.clickMenuButton(player, enchantments.getId(enchantment("sharpness").value())));
        // A refused click changes nothing: no book in the output, the one level is kept and both
        // books are still in slot 1.
        assertTrue(machine.getItem(2).isEmpty());
        assertEquals(1, player.experienceLevel);
        assertEquals(2, machine.getItem(1).getCount());
    }

    @Test
    void onlyEnchantedItemsAndBooksGoIn() {
        BlockPos pos = new BlockPos(X + 50, 100, 10);
        level.setBlockAndUpdate(pos, DraconicNext.content().blocks.get("diss_enchanter").get().defaultBlockState());
        DisenchanterBlockEntity machine = (DisenchanterBlockEntity) level.getBlockEntity(pos);
        // A plain arrow with no enchantments is refused in slot 0, and slot 1 takes books but not
        // other items.
        assertFalse(machine.canPlaceItem(0, new ItemStack(Items.ARROW)));
        assertFalse(machine.canPlaceItem(1, new ItemStack(Items.ARROW)));
        assertTrue(machine.canPlaceItem(1, new ItemStack(Items.BOOK)));
    }
}

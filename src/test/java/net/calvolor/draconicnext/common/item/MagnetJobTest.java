/*
 * Checks magnets on the shared test player. The player is reset by player(x) and given an 80k RF
 * magnet in the selected slot. Each test works at its own x offset from X, then ticks the server
 * and checks inventory counts, entity state and magnet state. Dropped entities are discarded at
 * the end so they do not reach later tests.
 */
package net.calvolor.draconicnext.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** Magnets: switched by use and by the key (MagnetTogglePayload), pulling items and XP, the filter, the inhibitor. */
class MagnetJobTest {
    /**
     * Tests use X, X+100 and X+200, so one test's drops lie outside another's pull range.
     */
    private static final int X = 305_000;

    @Test
    void anEnabledMagnetPullsItemsAndExperienceInRangeOnly() {
        ServerPlayer player = player(X);
        ItemStack magnet = magnet(player);
        // A plain use turns the magnet on.
        magnet.getItem().use(level(), player, InteractionHand.MAIN_HAND);
        assertTrue(MagnetItem.enabled(magnet));
        // The near glass is 4 blocks from the player on x, and the far glass is 30 blocks away.
        // Only the near one should be collected.
        ItemEntity near = drop(X + 4.5, new ItemStack(Items.GLASS));
        ItemEntity far = drop(X + 30.5, new ItemStack(Items.GLASS));
        // The orb sits 4.5 blocks off on z with 5 XP.
        ExperienceOrb orb = new ExperienceOrb(level(), X + 0.5, 100, 4.5, 5);
        level().addFreshEntity(orb);

        TestServer.tick(40);

        assertEquals(1, player.getInventory().countItem(Items.GLASS));
        assertTrue(far.isAlive() && far.getX() == X + 30.5);
        // After 40 ticks the orb has either reached the player or been absorbed.
        assertTrue(orb.distanceToSqr(player) < 4.0 || !orb.isAlive());
        // The pulling drew energy from the 80k RF put in by magnet(...).
        assertTrue(((MagnetItem) magnet.getItem()).energy(magnet).amount() < 80_000L);
        far.discard();
        orb.discard();
        near.discard();
    }

    @Test
    void denyFilterAndInhibitorKeepItemsPut() {
        ServerPlayer player = player(X + 100);
        ItemStack magnet = magnet(player);
        // Sneak-use with dirt in the other hand adds it to the (deny) filter.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIRT));
        player.setShiftKeyDown(true);
        // Sneaking makes this use edit the filter instead of switching the magnet.
        magnet.getItem().use(level(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Adding the off-hand item left the filter in deny mode.
        assertFalse(MagnetItem.filter(magnet).allow());
        // A plain use now switches the magnet on, so the dirt is kept back only by the filter.
        magnet.getItem().use(level(), player, InteractionHand.MAIN_HAND);

        // The dirt is 4 blocks away on x, inside the range the first test pulled from.
        ItemEntity dirt = drop(X + 104.5, new ItemStack(Items.DIRT));
        // The inhibitor sits half a block from the glass at z -4.5. The glass is 5 blocks from the
        // player and is held back by the block, not by the filter.
        BlockPos inhibited = new BlockPos(X + 100, 100, -5);
        level().setBlockAndUpdate(inhibited, BuiltInRegistries.BLOCK.getValue(DraconicNext.id("item_dislocation_inhibitor")).defaultBlockState());
        ItemEntity guarded = new ItemEntity(level(), X + 100.5, 100, -4.5, new ItemStack(Items.GLASS));
        level().addFreshEntity(guarded);

        TestServer.tick(40);

        assertEquals(0, player.getInventory().countItem(Items.DIRT));
        assertEquals(0, player.getInventory().countItem(Items.GLASS));
        assertTrue(dirt.isAlive() && guarded.isAlive());
        // The inhibitor block is removed so it does not stay in the shared world.
        level().setBlockAndUpdate(inhibited, Blocks.AIR.defaultBlockState());
        dirt.discard();
        guarded.discard();
    }

    @Test
    void theToggleKeySwitchesEveryMagnetInTheInventory() {
        ServerPlayer player = player(X + 200);
        ItemStack one = magnet(player);
        ItemStack two = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("magnet_advanced")));
        player.getInventory().setItem(5, two);
        // Only the first magnet is switched on. The second, in slot 5, starts off, so a toggle
        // must flip each one separately.
        one.getItem().use(level(), player, InteractionHand.MAIN_HAND);

        // The payload is sent as the client would send it. The one-tick wait lets the server
        // handle it before the checks.
        ClientPlayNetworking.send(new MagnetTogglePayload());
        TestServer.tick(1);

        // The held magnet went from on to off, and the one in slot 5 from off to on.
        assertFalse(MagnetItem.enabled(one));
        assertTrue(MagnetItem.enabled(player.getInventory().getItem(5)));
    }

    // ---- helpers

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    private static ServerPlayer player(double x) {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // Stands the player at the block centre at y 100, with the test's x offset.
        player.snapTo(x + 0.5, 100, 0.5, 0.0F, 0.0F);
        return player;
    }

    private static ItemStack magnet(ServerPlayer player) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("magnet_basic")));
        // The new stack goes into the selected slot and is read back through getMainHandItem. The
        // returned stack is the one the inventory holds, so later checks see the changes the item
        // makes.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ItemStack held = player.getMainHandItem();
        ((MagnetItem) held.getItem()).energy(held).insert(80_000L, false);
        return held;
    }

    private static ItemEntity drop(double x, ItemStack stack) {
        ItemEntity item = new ItemEntity(level(), x, 100, 0.5, stack);
        level().addFreshEntity(item);
        return item;
    }
}

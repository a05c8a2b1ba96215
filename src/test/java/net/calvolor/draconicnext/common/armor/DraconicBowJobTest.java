/*
 * Fires the draconic bow from the shared server player and checks arrows, energy bolts,
 * shockwaves, explosions and refused shots. Each test moves the player to its own x column, offset
 * from X, with the player facing +z, and puts pigs or a dirt wall ahead on that line. A shot
 * follows one pattern: use() starts the draw, ticking drawTicks + 1 completes it, releaseUsingItem
 * fires, and more ticks let the projectile fly and hit. hold() supplies a fully charged bow in the
 * selected slot, and bow settings are changed through ConfigurableItem on that same held stack.
 */
package net.calvolor.draconicnext.common.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.tools.ArrowShockwave;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The bows: draw and release, the arrow's flight and damage, energy bolts, shockwaves, costs and refusals. */
class DraconicBowJobTest {
    /**
     * Base x coordinate. The tests add 20, 40, 60 or 80 so that their entities and blocks stay
     * apart.
     */
    private static final int X = 306_000;

    @Test
    void aDrawnShotFiresAnArrowThatHurtsWhatItHitsAndCostsEnergyAndAnArrow() {
        ServerPlayer player = player(X);
        ItemStack bow = hold(player);
        // Two arrows in hotbar slot 8, so the check after the shot expects exactly one left.
        player.getInventory().setItem(8, new ItemStack(Items.ARROW, 2));
        // The player stands at z 0.5 facing +z, so this pig is 8 blocks straight ahead.
        Pig pig = pig(X + 0.5, 8.5);
        // The cost is read from the bow's current settings before firing, so the energy check can
        // be exact.
        long cost = BowShot.of(bow).energyCost();
        long before = stored(bow);

        // CONSUME means the draw has started.
        assertEquals(InteractionResult.CONSUME, bow.getItem().use(level(), player, InteractionHand.MAIN_HAND));
        // One tick past the draw time, so the bow is fully drawn on release.
        TestServer.tick(DraconicBowItem.drawTicks(bow) + 1);
        player.releaseUsingItem();

        assertEquals(before - cost, stored(bow));
        assertEquals(1, player.getInventory().countItem(Items.ARROW));
        // Searched right after release within 4 blocks of the player, so only the new arrow is
        // counted.
        List<CustomArrow> arrows = level().getEntitiesOfClass(CustomArrow.class, new AABB(player.blockPosition()).inflate(4));
        assertEquals(1, arrows.size());
        // Ten ticks give the arrow time to cover the 8 blocks to the pig.
        TestServer.tick(10);
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        // Removes the pig so it does not linger in the world.
        pig.discard();
    }

    @Test
    void energyBoltsUseNoArrowAndShockwavesHitAround() {
        ServerPlayer player = player(X + 20);
        ItemStack bow = hold(player);
        // Setting 1 switches to energy bolts; this player's inventory holds no arrows, so the shot
        // itself shows that no arrow is needed.
        ConfigurableItem.set(bow, "bowFireArrow", 1);
        ConfigurableItem.set(bow, "bowShockPower", 2.0);
        Pig target = pig(X + 20.5, 8.5);
        // This pig stands 1.5 blocks to the side of the target, so it can only be hurt by the
        // shockwave.
        Pig beside = pig(X + 22.0, 8.5);

        bow.getItem().use(level(), player, InteractionHand.MAIN_HAND);
        TestServer.tick(DraconicBowItem.drawTicks(bow) + 1);
        player.releaseUsingItem();
        TestServer.tick(10);

        assertTrue(beside.getHealth() < beside.getMaxHealth());
        // A shockwave entity near the target shows that the bolt's hit spawned one.
        assertFalse(level().getEntitiesOfClass(ArrowShockwave.class, new AABB(target.blockPosition()).inflate(4)).isEmpty());
        target.discard();
        beside.discard();
    }

    /** An explosive arrow's blast hurts a mob beside its hit; it breaks the blocks there only while the config allows. */
    @Test
    void explosiveArrowsHurtAroundAndBreakBlocksOnlyWithBlockDamageOn() throws ReflectiveOperationException {
        // Replaces DraconicNext's static config through reflection; the finally block puts the
        // loaded config back even if an assertion fails.
        Field config = DraconicNext.class.getDeclaredField("config");
        config.setAccessible(true);
        Object loaded = config.get(null);
        try {
            for (boolean blockDamage : new boolean[] {true, false}) {
                config.set(null, DEConfig.parse("{\"armor\": {\"bowBlockDamage\": " + blockDamage + "}}"));
                // Each run has its own column (60 or 80), so the second run does not meet a wall
                // already broken by the first.
                int x = X + (blockDamage ? 60 : 80);
                ServerPlayer player = player(x);
                ItemStack bow = hold(player);
                player.getInventory().setItem(8, new ItemStack(Items.ARROW));
                ConfigurableItem.set(bow, "bowExplosionPower", 4.0);
                BlockPos wall = new BlockPos(x, 100, 10); // the blast is where the arrow was the tick before its hit
                // The range from (-1,-1,0) to (1,2,0) is 3 blocks wide and 4 high, 12 dirt blocks
                // at y 99 to 102, covering the player's eye level of about 101.6.
                for (BlockPos pos : BlockPos.betweenClosed(wall.offset(-1, -1, 0), wall.offset(1, 2, 0))) {
                    level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
                }
                // The pig stands 2 blocks to the side, just before the wall, where only the blast
                // can reach it.
                Pig beside = pig(x + 2.0, 9.5);

                bow.getItem().use(level(), player, InteractionHand.MAIN_HAND);
                TestServer.tick(DraconicBowItem.drawTicks(bow) + 1);
                player.releaseUsingItem();
                TestServer.tick(10);

                assertTrue(beside.getHealth() < beside.getMaxHealth());
                int broken = 0;
                for (BlockPos pos : BlockPos.betweenClosed(wall.offset(-1, -1, 0), wall.offset(1, 2, 0))) {
                    if (level().getBlockState(pos).isAir()) broken++;
                }
                // Any air in the wall counts as block damage, so the broken count must be positive
                // exactly when bowBlockDamage is on.
                assertEquals(blockDamage, broken > 0, broken + " blocks broken");
                beside.discard();
            }
        } finally {
            config.set(null, loaded);
        }
    }

    @Test
    void shotsThatCannotFireAreRefused() {
        // player() clears the inventory, so this bow has no arrows to fire.
        ServerPlayer player = player(X + 40);
        ItemStack bow = hold(player);
        // No arrows in the inventory.
        assertEquals(InteractionResult.FAIL, bow.getItem().use(level(), player, InteractionHand.MAIN_HAND));
        // A shockwave needs an energy bolt; an energy bolt can't explode.
        ConfigurableItem.set(bow, "bowFireArrow", 1);
        ConfigurableItem.set(bow, "bowExplosionPower", 2.0);
        // An energy bolt with explosion power set is refused.
        assertEquals(InteractionResult.FAIL, bow.getItem().use(level(), player, InteractionHand.MAIN_HAND));
        ConfigurableItem.set(bow, "bowExplosionPower", 0.0);
        // With the explosion cleared, the shot is refused only because the bow has no energy.
        EquipmentEnergy.set(bow, 0L);
        assertEquals(InteractionResult.FAIL, bow.getItem().use(level(), player, InteractionHand.MAIN_HAND));
        // A refused use never starts a draw.
        assertFalse(player.isUsingItem());
        // overlay() selects action bar messages rather than chat.
        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.overlay()
                && m.text().getString().equals("Not enough energy to fire.")));
    }

    // ---- helpers

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    /**
     * Shared between tests, so any unfinished draw is stopped and the inventory emptied. The
     * player is placed at block centre with yaw 0 and pitch 0, which faces level along +z.
     */
    private static ServerPlayer player(double x) {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth()); // shared player: another test may have hurt it
        player.stopUsingItem();
        player.getInventory().clearContent();
        player.snapTo(x + 0.5, 100, 0.5, 0.0F, 0.0F);
        return player;
    }

    private static ItemStack hold(ServerPlayer player) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("draconic_bow")));
        EquipmentEnergy.set(stack, ((DraconicBowItem) stack.getItem()).capacity(stack));
        // Puts the bow in the selected hotbar slot, then returns the main-hand stack, so later
        // setting and energy changes apply to the stack use() reads.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        return player.getMainHandItem();
    }

    private static long stored(ItemStack bow) {
        return ((DraconicBowItem) bow.getItem()).stored(bow);
    }

    private static Pig pig(double x, double z) {
        Pig pig = new Pig(EntityTypes.PIG, level());
        // Puts the pig's vertical centre at the player's eye level: eye height 1.62 minus half of
        // a pig's 0.9 height, so a level shot meets it.
        pig.snapTo(x, 100 + 1.62 - 0.45, z);
        level().addFreshEntity(pig);
        return pig;
    }
}

/*
 * Tests the draconic spear's lunge and its awakening through the shared survival player, who faces
 * south at a fixed X offset in each test. The first test attacks a pig just south of the player at
 * lunge level 2 and checks the motion, the energy charge and the food exhaustion. The second shows
 * that level 0, an empty store or an empty food bar each leaves the player still. The third kills
 * a draconic guardian with a player attack source, which raises the spear's cap from 3 to 4, then
 * checks a level-4 lunge. The helpers reset health, food, position, motion and the fall-damage
 * flag, and give a charged spear in the selected slot.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The spear's lunge at the end of the player's piercing attack (LivingEntityLungeMixin) and its awakening by the guardian's death. */
class DraconicSpearJobTest {
    /**
     * The tests stand at X, X + 10 and X + 20, so their pigs and the guardian stay apart.
     */
    private static final int X = 302_000;

    @Test
    void piercingAttackLungesAlongTheGazeAndPaysForTheLevel() {
        ServerPlayer player = player(X);
        ItemStack spear = hold(player, "draconic_spear", 1_000_000L);
        ConfigurableItem.set(spear, "lungeLevel", 2);
        ToolItem tool = (ToolItem) spear.getItem();

        // The player stands at Z 0.5, so the pig at Z 2 is 1.5 blocks south, straight ahead.
        player.attack(pig(X + 0.5, 2));

        Vec3 motion = player.getDeltaMovement();
        // Yaw 0 faces positive Z, so a lunge along the gaze has no X part.
        assertTrue(motion.z > 0.1 && Math.abs(motion.x) < 1.0e-6, motion.toString()); // facing south
        // The hit pays once, the lunge for its level.
        assertEquals(1_000_000L - tool.operationCost() - 16 * 2 * tool.operationCost(), tool.stored(spear));
        // The lunge also costs the player food.
        assertTrue(player.getFoodExhaustion() > 0.0F);
    }

    @Test
    void noLungeAtLevelZeroUnpoweredOrHungry() {
        ServerPlayer player = player(X + 10);
        ItemStack spear = hold(player, "draconic_spear", 1_000_000L);
        ConfigurableItem.set(spear, "lungeLevel", 0);
        Pig pig = pig(X + 10.5, 2);
        player.attack(pig);
        // The motion must stay exactly zero, not just small.
        assertEquals(Vec3.ZERO, player.getDeltaMovement());

        ConfigurableItem.set(spear, "lungeLevel", 1);
        ((ToolItem) spear.getItem()).setStored(spear, 0L);
        // With an empty store there is no lunge even at level 1.
        player.attack(pig);
        assertEquals(Vec3.ZERO, player.getDeltaMovement());

        ((ToolItem) spear.getItem()).setStored(spear, 1_000_000L);
        // Full energy again, but an empty food bar still blocks the lunge.
        player.getFoodData().setFoodLevel(0);
        player.attack(pig);
        assertEquals(Vec3.ZERO, player.getDeltaMovement());
        // Restored so later tests start fed.
        player.getFoodData().setFoodLevel(20);
    }

    @Test
    void killingTheGuardianAwakensTheFourthLevel() {
        ServerPlayer player = player(X + 20);
        ItemStack spear = hold(player, "draconic_spear", 10_000_000L);
        DraconicSpearItem item = (DraconicSpearItem) spear.getItem();
        // Before awakening the cap is 3.
        assertEquals(3, item.maxLunge(spear));
        ConfigurableItem.set(spear, "lungeLevel", 4);
        // Asking for level 4 is clamped down to the cap of 3.
        assertEquals(3, ConfigurableItem.integer(spear, "lungeLevel"));

        LivingEntity guardian = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(DraconicNext.id("draconic_guardian"))
                .create(level(), EntitySpawnReason.COMMAND);
        guardian.snapTo(X + 25, 120, 0);
        level().addFreshEntity(guardian);
        // Dies with a player attack source while the player holds the spear.
        guardian.die(player.damageSources().playerAttack(player));
        // Removed so the guardian does not stay in the shared level.
        guardian.discard();

        assertTrue(DraconicSpearItem.awakened(spear));
        assertEquals(4, item.maxLunge(spear));
        ConfigurableItem.set(spear, "lungeLevel", 4);
        player.attack(pig(X + 20.5, 2));
        // A level-4 lunge marks the player as ignoring fall damage from this impulse.
        assertTrue(player.isIgnoringFallDamageFromCurrentImpulse());
        // At level 4: 1 + 16 * 4 = 65 operation costs.
        assertEquals(10_000_000L - item.operationCost() - 16 * 4 * item.operationCost(), item.stored(spear));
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
        player.getFoodData().setFoodLevel(20);
        // Yaw 0 faces south, the direction the lunge checks expect.
        player.snapTo(x + 0.5, 100, 0.5, 0.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        // Cleared so the fall-damage check after the level-4 lunge sees only that lunge's effect.
        player.setIgnoreFallDamageFromCurrentImpulse(false, null);
        return player;
    }

    private static Pig pig(double x, double z) {
        Pig pig = new Pig(EntityTypes.PIG, level());
        pig.snapTo(x, 100, z);
        level().addFreshEntity(pig);
        return pig;
    }

    private static ItemStack hold(ServerPlayer player, String id, long energy) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        return player.getMainHandItem();
    }
}

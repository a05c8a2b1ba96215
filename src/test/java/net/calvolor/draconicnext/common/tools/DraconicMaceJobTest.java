package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The mace: smash damage from a fall, and Skyfall and Meteor, which play out on the level's WorldTasks ticks. */
class DraconicMaceJobTest {
    private static final int X = 303_000;

    @Test
    void aFallAddsSmashDamageOnlyPastTheThreshold() {
        ServerPlayer player = player(X);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        Pig pig = pig(X + 0.5, 1.5);
        ConfigurableItem.set(mace, "maceSkyfall", 0);

        player.fallDistance = 1.0;
        assertEquals(0.0F, item.getAttackDamageBonus(pig, 10.0F, player.damageSources().playerAttack(player)));
        player.fallDistance = 6.0;
        float smash = item.getAttackDamageBonus(pig, 10.0F, player.damageSources().playerAttack(player));
        assertTrue(smash > 0.0F);
        player.fallDistance = 12.0;
        assertTrue(item.getAttackDamageBonus(pig, 10.0F, player.damageSources().playerAttack(player)) > smash);
        item.setStored(mace, 0L);
        assertEquals(0.0F, item.getAttackDamageBonus(pig, 10.0F, player.damageSources().playerAttack(player)));
        player.fallDistance = 0.0;
        pig.discard();
    }

    @Test
    void skyfallLaunchesThenDivesOntoTheTarget() {
        ServerPlayer player = player(X + 10);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        player.setOnGround(true);
        Pig pig = pig(X + 10.5, 1.0);

        item.getAttackDamageBonus(pig, (float) item.attackDamage(mace), player.damageSources().playerAttack(player));

        // The hit itself, then the skyfall.
        assertEquals(1_000_000L - 65 * item.operationCost(), item.stored(mace));
        assertTrue(player.getDeltaMovement().y > 0.5, player.getDeltaMovement().toString());
        assertEquals(pig.getMaxHealth(), pig.getHealth());
        TestServer.tick(10);
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        pig.discard();
    }

    @Test
    void meteorDivesFromTheAirAndBlastsWhatIsAround() {
        ServerPlayer player = player(X + 20);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        Pig pig = pig(X + 22.5, 0.5);

        player.setOnGround(true);
        assertEquals(InteractionResult.PASS, item.use(level(), player, InteractionHand.MAIN_HAND));

        player.setOnGround(false);
        player.fallDistance = 12.0;
        assertEquals(InteractionResult.SUCCESS, item.use(level(), player, InteractionHand.MAIN_HAND));
        assertEquals(1_000_000L - 128 * item.operationCost(), item.stored(mace));
        assertTrue(player.getCooldowns().isOnCooldown(mace));
        TestServer.tick(10);
        assertTrue(player.getDeltaMovement().y < 0.5);
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        player.fallDistance = 0.0;
        player.setOnGround(true);
        pig.discard();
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
        player.snapTo(x + 0.5, 100, 0.5, 0.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        return player;
    }

    private static ItemStack hold(ServerPlayer player, String id, long energy) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        return player.getMainHandItem();
    }

    private static Pig pig(double x, double z) {
        Pig pig = new Pig(EntityTypes.PIG, level());
        pig.snapTo(x, 100, z);
        level().addFreshEntity(pig);
        return pig;
    }
}

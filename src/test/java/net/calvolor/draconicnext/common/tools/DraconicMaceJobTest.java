/*
 * Exercises the draconic mace through the shared player's attack and use. hit measures each blow
 * as the absorption lost by a fresh pig and records the damage source in lastSource. The smash
 * test turns Skyfall off and compares hits after falls of 1, 6 and 12 blocks, then with no stored
 * energy. The Skyfall test attacks from the ground and checks the energy charge, the upward launch
 * and the later damage after ten ticks. The Meteor test checks that use is refused on the ground
 * and accepted mid-fall, then that the ticks bring the player down and hurt a nearby pig. Each
 * test places the player at its own X offset and resets fall distance at the end.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The mace, through the player's attack: smash damage from a fall, and Skyfall and Meteor, which play out on the level's WorldTasks ticks. */
class DraconicMaceJobTest {
    /**
     * The tests stand at X, X + 10 and X + 20, so their pigs do not meet.
     */
    private static final int X = 303_000;

    @Test
    void aFallAddsSmashDamageOnlyPastTheThreshold() {
        ServerPlayer player = player(X);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        // Skyfall off, so these grounded-or-falling hits measure only the smash.
        ConfigurableItem.set(mace, "maceSkyfall", 0);

        // A 1-block fall stays under the smash threshold; each hit uses a new Z (1.5, 3.5, 5.5,
        // 7.5) so every fresh pig has its own spot in front of the player.
        float plain = hit(player, 1.0, 1.5);
        assertTrue(lastSource.is(DamageTypes.PLAYER_ATTACK));
        float smash = hit(player, 6.0, 3.5);
        assertTrue(smash > plain);
        assertTrue(lastSource.is(DamageTypes.MACE_SMASH), "the smash is dealt with the mace's own damage source");
        // The smash resets the player's fall distance to zero.
        assertEquals(0.0, player.fallDistance); // the smash ends the fall
        // A 12-block fall must deal more than a 6-block one.
        assertTrue(hit(player, 12.0, 5.5) > smash);
        // With the store empty the same 6-block fall may deal no more than the plain hit.
        item.setStored(mace, 0L);
        assertTrue(hit(player, 6.0, 7.5) <= plain);
        // Reset so the next test starts without a pending fall.
        player.fallDistance = 0.0;
    }

    @Test
    void skyfallLaunchesThenDivesOntoTheTarget() {
        ServerPlayer player = player(X + 10);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        // On the ground, with maceSkyfall left as it was given, the attack is expected to launch
        // the player.
        player.setOnGround(true);
        Pig pig = pig(X + 10.5, 1.0);
        // The large absorption keeps the pig alive and lets its drop show the damage the dive
        // deals later.
        pig.setAbsorptionAmount(1000.0F); // it lives through the hit

        player.attack(pig);

        // The hit itself, then the skyfall.
        assertEquals(1_000_000L - 65 * item.operationCost(), item.stored(mace));
        assertTrue(player.getDeltaMovement().y > 0.5, player.getDeltaMovement().toString());
        float afterHit = pig.getAbsorptionAmount();
        // Ten ticks give the dive, run on the level's WorldTasks ticks, time to land on the pig.
        TestServer.tick(10);
        assertTrue(pig.getAbsorptionAmount() < afterHit);
        pig.discard();
    }

    @Test
    void meteorDivesFromTheAirAndBlastsWhatIsAround() {
        ServerPlayer player = player(X + 20);
        ItemStack mace = hold(player, "draconic_mace", 1_000_000L);
        DraconicMaceItem item = (DraconicMaceItem) mace.getItem();
        Pig pig = pig(X + 22.5, 0.5);

        player.setOnGround(true);
        // Meteor is refused while standing, with PASS and no cost.
        assertEquals(InteractionResult.PASS, item.use(level(), player, InteractionHand.MAIN_HAND));

        player.setOnGround(false);
        // Airborne with a 12-block fall, so Meteor may start.
        player.fallDistance = 12.0;
        assertEquals(InteractionResult.SUCCESS, item.use(level(), player, InteractionHand.MAIN_HAND));
        // Meteor costs 128 operation costs at once.
        assertEquals(1_000_000L - 128 * item.operationCost(), item.stored(mace));
        assertTrue(player.getCooldowns().isOnCooldown(mace));
        TestServer.tick(10);
        // After ten ticks the player is no longer rising fast.
        assertTrue(player.getDeltaMovement().y < 0.5);
        // The pig stands two blocks east of the player at the same Z, within the blast.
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
        // Adding 0.5 centres the player on the block column; yaw 0 faces south (positive Z),
        // toward the pigs that hit places.
        player.snapTo(x + 0.5, 100, 0.5, 0.0F, 0.0F);
        // Zero motion so the launch checks measure only what the mace adds.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        return player;
    }

    private static ItemStack hold(ServerPlayer player, String id, long energy) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id(id)));
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        // Returns the main-hand stack, the one the energy was just set on.
        return player.getMainHandItem();
    }

    /** The damage source of the last hit(). */
    private static DamageSource lastSource;

    /** The damage of the player's attack after a fall, taken from a fresh pig's absorption (its source kept in lastSource). */
    private static float hit(ServerPlayer player, double fall, double z) {
        // Records the source before the normal damage handling runs.
        Pig pig = new Pig(EntityTypes.PIG, level()) {
            @Override
            public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
                lastSource = source;
                return super.hurtServer(level, source, amount);
            }
        };
        // Placed at the base X, where the smash test's player also stands.
        pig.snapTo(X + 0.5, 100, z);
        level().addFreshEntity(pig);
        // Set after spawning; the damage, up to 1000, shows as the absorption lost.
        pig.setAbsorptionAmount(1000.0F);
        // The mace reads the fall distance at the moment of the attack.
        player.fallDistance = fall;
        player.attack(pig);
        // The discarded pig's absorption is still read from the object afterwards.
        pig.discard();
        return 1000.0F - pig.getAbsorptionAmount();
    }

    private static Pig pig(double x, double z) {
        Pig pig = new Pig(EntityTypes.PIG, level());
        pig.snapTo(x, 100, z);
        level().addFreshEntity(pig);
        return pig;
    }
}

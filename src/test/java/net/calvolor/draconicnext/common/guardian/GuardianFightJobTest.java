/*
 * Exercises a guardian fight in the End on the shared test server. Each test arms a fight at its
 * own far-off origin through summon, ticks the server and asserts on what follows: attack phases
 * and bolts, crystal wards that absorb hits and then break, shield regeneration that depends on
 * live crystals, and the leash that pulls a stray guardian home. The setup saves the shared
 * player's position and level and makes the player invulnerable. The teardown restores them and
 * removes every fight whose origin x lies in 600000..610000, which is why each test picks an x in
 * that band.
 */
package net.calvolor.draconicnext.common.guardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 2: the fight — the brain's attacks, bolts, crystal wards, the shield's regeneration, the leash and sounds. */
class GuardianFightJobTest {
    /**
     * Where the shared player stood before the test; leave teleports it back here, since summon
     * and moveTo leave it in the End.
     */
    private Vec3 home;
    private ServerLevel homeLevel;

    @BeforeEach
    void fighter() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
        player.setGameMode(GameType.SURVIVAL);
        // The guardian's blows are dealt (and their damage types looked up) but do not kill the shared player.
        player.setInvulnerable(true);
    }

    @AfterEach
    void leave() {
        ServerPlayer player = TestServer.player();
        // Undo the setup and top up health so the next test starts with a whole player.
        player.setInvulnerable(false);
        player.setHealth(player.getMaxHealth());
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        endFights(end());
    }

    /** Removes this test's fights (x in 600000..610000), their guardians and crystals. */
    static void endFights(ServerLevel level) {
        GuardianFightData data = GuardianFights.data(level);
        // List.copyOf takes a snapshot so that data.remove below does not change the collection
        // being iterated.
        for (GuardianFightManager fight : java.util.List.copyOf(data.managers())) {
            // Only origins with 600000 <= x < 610000 are touched: a fight at 602500 is removed,
            // one at 610000 or 500000 is kept.
            if (fight.origin().getX() < 600000 || fight.origin().getX() >= 610000) continue;
            // The guardian is null for a fight that was created but never got as far as spawning
            // one.
            if (fight.guardian() != null) fight.guardian().discard();
            fight.crystals().forEach(GuardianCrystal::discard);
            // The fight is disposed first and then dropped from the level's data, so nothing is
            // left to tick it.
            fight.dispose();
            data.remove(fight);
        }
    }

    @Test
    void brainAttacksTheFighterAndFiresBolts() {
        GuardianFightManager fight = summon(new BlockPos(602500, 60, 5000));
        DraconicGuardian guardian = fight.guardian();
        // An EnumSet records each phase once, so the count below is of distinct phases rather than
        // of ticks spent in attack phases.
        Set<GuardianPhase> seen = EnumSet.noneOf(GuardianPhase.class);
        boolean bolts = false;
        // Runs up to 3000 ticks, stopping early once a bolt has been seen and at least two
        // different phases whose attack() is true have come up.
        for (int i = 0; i < 3000 && !(bolts && seen.stream().filter(GuardianPhase::attack).count() >= 2); i++) {
            TestServer.tick(1);
            seen.add(guardian.phases().currentType());
            // The |= keeps the flag set, so a bolt that lands and disappears before the loop ends
            // still counts; the search box reaches 300 blocks around the guardian.
            bolts |= !end().getEntitiesOfClass(GuardianProjectile.class, guardian.getBoundingBox().inflate(300)).isEmpty();
        }
        assertTrue(seen.stream().filter(GuardianPhase::attack).count() >= 2, "attacks: " + seen);
        assertTrue(bolts, "no bolt fired in " + seen);
        // The fighter is invulnerable, so the guardian is still alive after the loop rather than
        // despawned with a finished fight.
        assertTrue(guardian.isAlive());
    }

    @Test
    void crystalWardsTakeHitsThenTheCrystalBreaksWeakeningTheShield() {
        GuardianFightManager fight = summon(new BlockPos(603500, 60, 6000));
        ServerPlayer player = TestServer.player();
        DraconicGuardian guardian = fight.guardian();
        guardian.setNoAi(true); // no stray bolt fractures the crystal meanwhile
        GuardianCrystal crystal = fight.crystals().getFirst();
        // The player stands three blocks east of the crystal, so the attack source is a player
        // close by.
        moveTo(player, crystal.blockPosition().offset(3, 0, 0));
        DamageSource hit = end().damageSources().playerAttack(player);

        // Marks the packet count so that only packets sent after this hit are searched for the
        // strike sound.
        int sent = player.connection.sentPackets().size();
        float ward = crystal.ward();
        assertTrue(crystal.hurtServer(end(), hit, 100));
        // The ward goes down by less than the full hit: from a ward of 500, a 100-point hit must
        // leave it strictly between 400 and 500.
        assertTrue(crystal.ward() < ward && crystal.ward() > ward - 100, "ward " + ward + " -> " + crystal.ward());
        assertTrue(player.connection.sentPackets().subList(sent, player.connection.sentPackets().size()).stream()
                .anyMatch(p -> p instanceof ClientboundSoundPacket sound
                        && sound.sound().value() == GuardianContent.get().sound("guardian_shield_strike")));

        // The ward regenerates once the crystal has been left alone.
        float hurt = crystal.ward();
        // 140 ticks (seven seconds at 20 per second) with no hits, enough for the assertion that
        // the ward has grown back.
        TestServer.tick(140);
        assertTrue(crystal.ward() > hurt);

        while (crystal.ward() > 0) crystal.hurtServer(end(), hit, 1000);
        int alive = fight.aliveCrystals();
        float shield = guardian.getShieldPower();
        // With the ward gone, a hit of just 1 breaks the crystal: it is removed, the fight counts
        // one crystal fewer and the guardian's shield loses power.
        assertTrue(crystal.hurtServer(end(), hit, 1));
        assertTrue(crystal.isRemoved());
        assertEquals(alive - 1, fight.aliveCrystals());
        assertTrue(guardian.getShieldPower() < shield, "no backlash on the shield");
    }

    @Test
    void guardianFireOnlyFracturesAnUnwardedCrystal() {
        GuardianFightManager fight = summon(new BlockPos(604500, 60, 7000));
        DraconicGuardian guardian = fight.guardian();
        guardian.setNoAi(true);
        GuardianCrystal crystal = fight.crystals().getFirst();
        DamageSource hit = end().damageSources().playerAttack(TestServer.player());
        while (crystal.ward() > 0) crystal.hurtServer(end(), hit, 1000);

        // The bolt starts 12 blocks along +z and one block up, so its direction is (0, 0, -12),
        // aimed straight at the crystal.
        Vec3 from = crystal.position().add(0, 1, 12);
        GuardianProjectile.fire(end(), guardian, from, crystal.position().add(0, 1, 0).subtract(from), null,
                DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);
        // Gives the bolt up to 20 ticks to cross the 12 blocks, stopping as soon as the crystal
        // reports a fracture.
        for (int i = 0; i < 20 && !crystal.fractured(); i++) TestServer.tick(1);
        assertTrue(crystal.fractured(), "the bolt did not reach the crystal");
        // Guardian fire only fractures the unwarded crystal; it does not remove it, and the bolt
        // is used up on impact, so no projectile is left within 30 blocks.
        assertFalse(crystal.isRemoved());
        assertTrue(end().getEntitiesOfClass(GuardianProjectile.class, crystal.getBoundingBox().inflate(30)).isEmpty());
    }

    @Test
    void shieldRegeneratesOnlyFromLiveCrystals() {
        GuardianFightManager fight = summon(new BlockPos(605500, 60, 8000));
        DraconicGuardian guardian = fight.guardian();
        guardian.setNoAi(true);
        TestServer.tick(50); // past the guardian's emergence
        DamageSource hit = end().damageSources().playerAttack(TestServer.player());
        float full = guardian.getShieldPower();
        // A 200-point hit on the guardian must land and lower its shield.
        assertTrue(guardian.hurtServer(end(), hit, 200));
        float hurt = guardian.getShieldPower();
        assertTrue(hurt < full);
        TestServer.tick(120);
        assertTrue(guardian.getShieldPower() > hurt, "no regeneration with live crystals");

        // Every crystal is killed, so any shield gain after the next hit could not come from
        // crystals.
        for (GuardianCrystal crystal : fight.crystals()) crystal.killCrystal();
        assertEquals(0, fight.aliveCrystals());
        guardian.hurtServer(end(), hit, 200);
        hurt = guardian.getShieldPower();
        TestServer.tick(120);
        // Over 120 ticks the shield stays within 0.01 of its value just after the hit.
        assertEquals(hurt, guardian.getShieldPower(), 0.01f);
    }

    @Test
    void leashBringsAStrayGuardianBack() {
        BlockPos origin = new BlockPos(606500, 60, 9000);
        GuardianFightManager fight = summon(origin);
        DraconicGuardian guardian = fight.guardian();
        // Puts the guardian 200 blocks east of the origin and 40 blocks up, well outside its
        // leash.
        guardian.snapTo(origin.getX() + 200.5, origin.getY() + 40, origin.getZ() + 0.5);
        TestServer.tick(1);
        assertTrue(guardian.isReturning());
        TestServer.tick(120);
        double after = Math.hypot(guardian.getX() - origin.getX(), guardian.getZ() - origin.getZ());
        // Starting about 200.5 blocks out horizontally, the guardian must end within 140 blocks,
        // so it has come back at least 60 blocks in 120 ticks.
        assertTrue(after < 140, "still " + after + " blocks out");
    }

    /** Arms a fight at {@code origin}, wakes it with the player, and runs it until the guardian is out and the crystals released. */
    private static GuardianFightManager summon(BlockPos origin) {
        // The player stands six blocks off the origin on x and z, close enough to wake the fight.
        moveTo(TestServer.player(), origin.offset(6, 0, 6));
        GuardianFightManager fight = GuardianFights.create(end(), origin);
        // Ticks until a guardian exists and the fight has stopped spawning, giving up after 800
        // ticks; the assertions below then fail if it never came.
        for (int i = 0; i < 800 && (fight.guardian() == null || fight.isSpawning()); i++) TestServer.tick(1);
        assertNotNull(fight.guardian());
        // One more tick, after which the fight must no longer report spawning.
        TestServer.tick(1);
        assertFalse(fight.isSpawning());
        return fight;
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }

    private static void moveTo(ServerPlayer player, BlockPos pos) {
        // The 0.5 offsets centre the player on the block, so that it stands on it rather than on a
        // corner shared with three others.
        player.teleport(new TeleportTransition(end(), new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }
}

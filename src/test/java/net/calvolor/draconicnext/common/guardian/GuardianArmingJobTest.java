/*
 * Checks how a guardian fight gets armed and then comes to life, in the End of the shared test
 * server. A fight is armed either by the de_guardian command, run at permission 4 with its replies
 * collected, or by placing the chaos_island feature directly; GuardianFights.findNear then finds
 * its GuardianFightManager by origin. The tests advance the server with TestServer.tick and watch
 * the manager's state. It stays dormant while spawning with no crystals or guardian, then the
 * crystals rise and the guardian is summoned at the origin plus the rules' summon offset, and
 * spawning ends two ticks later. Each test works at its own far-off x coordinates, and the
 * player's level, position, mode and health are restored afterwards.
 */
package net.calvolor.draconicnext.common.guardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.world.ChaosIslandFeature;
import net.calvolor.draconicnext.common.world.ChaosIslandHooks;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: arming a fight (command or generated island), the dormant wait, the spawn sequence and the summon. */
class GuardianArmingJobTest {
    /**
     * Where the player stood before the test, kept together with its level so teardown can send it
     * back there.
     */
    private Vec3 home;
    private ServerLevel homeLevel;

    @BeforeEach
    void enterTheEnd() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
        // Survival mode matters here: the second test shows that creative and spectator players do
        // not wake a fight.
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
    }

    @AfterEach
    void leaveTheEnd() {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        // Returns the player to its starting level and position, with zero motion and rotation.
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    @Test
    void commandArmsADormantFightThatAPlayerWakes() {
        // An origin far out in x and apart from the other tests' origins, so this is the only
        // fight near it.
        BlockPos origin = new BlockPos(600500, 60, 3000);
        ServerPlayer player = TestServer.player();
        // 80 blocks away in x, which the test treats as outside the trigger radius.
        moveTo(player, origin.offset(80, 0, 0));
        List<Component> replies = new ArrayList<>();
        assertEquals(1, command(replies, "de_guardian 600500 60 3000"));
        // Only the start of the reply is checked; any text after that sentence is not compared.
        assertTrue(replies.getFirst().getString().startsWith("Guardian fight armed at 600500, 60, 3000."), replies.toString());
        GuardianFightManager fight = GuardianFights.findNear(end(), origin, 0);
        assertNotNull(fight);

        // Out of the trigger radius, the fight sleeps.
        TestServer.tick(200);
        // After 200 ticks with the player out of range, the fight is still in its spawning stage,
        // but nothing has appeared yet.
        assertTrue(fight.isSpawning());
        assertTrue(fight.crystals().isEmpty());
        assertNull(fight.guardian());

        // Packet count before the wake-up, so only packets sent after it are searched for the
        // growl.
        int sentBefore = player.connection.sentPackets().size();
        moveTo(player, origin.offset(5, 0, 5));
        DraconicGuardian guardian = null;
        // Ticks one at a time, up to 600, stopping as soon as the manager reports a guardian.
        for (int i = 0; i < 600 && guardian == null; i++) {
            TestServer.tick(1);
            guardian = fight.guardian();
        }
        assertNotNull(guardian, "no guardian summoned");
        // The sky growled at the player.
        assertTrue(player.connection.sentPackets().subList(sentBefore, player.connection.sentPackets().size()).stream()
                .anyMatch(p -> p instanceof ClientboundSoundPacket sound
                        && sound.sound().value() == SoundEvents.ENDER_DRAGON_GROWL));
        // The crystals rose on their obelisks' infused obsidian posts.
        List<GuardianCrystal> crystals = fight.crystals();
        // The spawned crystals match the manager's expected total, which is 18 here.
        assertEquals(fight.totalCrystals(), crystals.size());
        assertEquals(18, crystals.size());
        // Each crystal stands on an infused obsidian block directly below it and is tied back to
        // this fight by its manager id.
        for (GuardianCrystal crystal : crystals) {
            assertEquals(DraconicNext.content().blocks.get("infused_obsidian").get(),
                    end().getBlockState(crystal.blockPosition().below()).getBlock());
            assertEquals(fight.id(), crystal.managerId());
        }
        // The guardian is centred on the origin block in x, so 600500 gives 600500.5, and raised
        // by the configured offset in y.
        assertEquals(origin.getX() + 0.5, guardian.getX(), 1.0e-6);
        assertEquals(origin.getY() + DraconicGuardian.rules().summonOffset().y(), guardian.getY(), 1.0e-6);
        // The guardian is summoned with a full shield, within one point.
        assertEquals(guardian.maxShield(), guardian.getShieldPower(), 1.0f);
        assertEquals(origin, guardian.arenaOrigin());
        // Released once the guardian is out: the crystals can be hurt.
        TestServer.tick(2);
        assertFalse(fight.isSpawning());
        assertTrue(crystals.stream().noneMatch(GuardianCrystal::isInvulnerable));
    }

    @Test
    void secondFightNearbyIsRefusedAndOnlyFightersWakeIt() {
        BlockPos origin = new BlockPos(601500, 60, 4000);
        ServerPlayer player = TestServer.player();
        // Only 3 blocks off, well inside range, but the player is in creative mode.
        moveTo(player, origin.offset(3, 0, 3));
        player.setGameMode(GameType.CREATIVE);
        List<Component> replies = new ArrayList<>();
        assertEquals(1, command(replies, "de_guardian 601500 60 4000"));
        // An origin 10 blocks east and 5 south of the armed fight is refused, and the last reply
        // starts with the nearby-fight message.
        assertEquals(0, command(replies, "de_guardian 601510 60 4005"));
        assertTrue(replies.getLast().getString().startsWith("A guardian fight already exists nearby"), replies.toString());
        GuardianFightManager fight = GuardianFights.findNear(end(), origin, 0);

        // 120 ticks in creative and then 120 in spectator; the fight wakes in neither mode.
        TestServer.tick(120);
        player.setGameMode(GameType.SPECTATOR);
        TestServer.tick(120);
        assertTrue(fight.crystals().isEmpty(), "a creative or spectating player woke the fight");
        assertNull(fight.guardian());
    }

    @Test
    void generatedIslandArmsItsFightOnce() {
        // A real island site from the island layout inside this test's x strip, used instead of a
        // fixed position.
        BlockPos centre = islandInRange();
        ChaosIslandFeature feature = (ChaosIslandFeature) BuiltInRegistries.FEATURE.getValue(DraconicNext.id("chaos_island"));
        assertNotNull(feature);
        // The chunk generator argument is null and the random seed is fixed at 1; the same context
        // is reused for the second placement.
        FeaturePlaceContext<NoneFeatureConfiguration> context = new FeaturePlaceContext<>(end(), null,
                RandomSource.create(1), centre, NoneFeatureConfiguration.INSTANCE);
        assertTrue(feature.place(context));
        TestServer.tick(1); // the hook runs on the server thread
        GuardianFightManager fight = GuardianFights.findNear(end(), centre, 0);
        assertNotNull(fight, "the generated island armed no fight");
        assertTrue(fight.isSpawning());

        // Generating the island again (or ending its fight) arms nothing new there.
        assertTrue(feature.place(context));
        TestServer.tick(1);
        // Exactly one manager has this origin after the second placement.
        assertEquals(1, GuardianFights.data(end()).managers().stream().filter(m -> m.origin().equals(centre)).count());
        // The fight is removed and start is called again at the same origin, which arms nothing
        // there.
        GuardianFights.data(end()).remove(fight);
        GuardianFights.start(end(), centre);
        assertNull(GuardianFights.findNear(end(), centre, 0));
    }

    /** The centre of a chaos island in this test's strip of the End (x in 600000..610000). */
    private static BlockPos islandInRange() {
        // Scans z from 0 upward in steps of 500, up to 2,000,000, asking for the island nearest x
        // 605000, the middle of the strip; the first site whose x lies in 600000..609999 is
        // returned.
        long seed = end().getSeed();
        for (int z = 0; z < 2_000_000; z += 500) {
            BlockPos site = ChaosIslandHooks.nearestIsland(seed, 605000, z);
            if (site != null && site.getX() >= 600000 && site.getX() < 610000) return site;
        }
        // Fails the test rather than place the island somewhere else.
        throw new AssertionError("no chaos island site with x in 600000..610000");
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }

    private static void moveTo(ServerPlayer player, BlockPos pos) {
        // Centres the player on the block in x and z at the block's own y, with zero motion and
        // rotation.
        player.teleport(new TeleportTransition(end(), new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
    }

    /** Runs a command as the player, in the End, collecting the replies. */
    private static int command(List<Component> replies, String line) {
        ServerPlayer player = TestServer.player();
        CommandSource collector = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { replies.add(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // Permission 4, at the player's position in the End and with the player as the entity, so
        // the command runs as that player.
        CommandSourceStack source = new CommandSourceStack(collector, player.position(), end(), 4, "Player",
                player.getName(), TestServer.get(), player);
        return TestServer.get().getCommands().performPrefixedCommand(source, line);
    }
}

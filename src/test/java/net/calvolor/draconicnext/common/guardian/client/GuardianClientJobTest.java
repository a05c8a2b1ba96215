/*
 * Checks what the local client is shown of guardian fights, with server and client ticking in the
 * same process. The tests drive the server (creating a fight, killing crystals, moving the player,
 * spawning a shatter or sending a GuardianBarPayload directly) and then read the client's sound
 * manager, its boss overlay and, by reflection, the static state of GuardianBossBar and
 * GuardianTitle. bars and barInfo depend on the private names BARS and info, and field reads only
 * static fields. Because BARS is static, each test clears it before and after.
 */
package net.calvolor.draconicnext.common.guardian.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalShatter;
import net.calvolor.draconicnext.common.guardian.GuardianBarPayload;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.guardian.GuardianFightManager;
import net.calvolor.draconicnext.common.guardian.GuardianFights;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 4: what the local client is told — boss bar, music stage and title card — through the payloads. */
class GuardianClientJobTest {
    private Vec3 home;
    private ServerLevel homeLevel;

    @BeforeEach
    void inGame() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
        player.setGameMode(GameType.SURVIVAL);
        // Invulnerable so that the guardian's attacks cannot kill the shared player while the
        // music and bar are checked.
        player.setInvulnerable(true);
        GuardianBossBar.clear(); // bars of other tests' fights
    }

    @AfterEach
    void leave() {
        GuardianBossBar.clear();
        ServerPlayer player = TestServer.player();
        player.setInvulnerable(false);
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    @Test
    void barAndMusicFollowTheFight() throws Exception {
        BlockPos origin = new BlockPos(600700, 60, 13000);
        ServerPlayer player = TestServer.player();
        moveTo(player, origin.offset(6, 0, 6));
        GuardianFightManager fight = GuardianFights.create(end(), origin);
        // 100 ticks into the summoning, before the guardian is out, the incantation music plays
        // and the client holds exactly one bar.
        TestServer.tick(100);
        assertTrue(playing("guardian_incantation"), "no summoning music");
        assertEquals(1, bars().size());
        // The client's bar map is keyed by the same UUID as the boss event that the overlay lists.
        Map<UUID, ?> bars = bars(); // the fight's boss event reached the client's overlay, where the guardian's bar draws
        assertTrue(Minecraft.getInstance().gui.getBossOverlay().events().stream().anyMatch(event -> bars.containsKey(event.getId())));
        // The same wait as the fight test's summon: at most 800 ticks, until a guardian exists and
        // the fight stops spawning.
        for (int i = 0; i < 800 && (fight.guardian() == null || fight.isSpawning()); i++) TestServer.tick(1);
        TestServer.tick(25);
        assertTrue(playing("guardian_eyes_in_the_void"), "no shielded-fight music");
        GuardianBarPayload bar = barInfo();
        // The fight starts with 18 crystals, all alive, and a full shield, which the bar reports
        // as 1.0.
        assertEquals(18, bar.crystalsTotal());
        assertEquals(18, bar.crystals());
        assertEquals(1.0f, bar.shield(), 0.01f);
        assertEquals(fight.guardian().getMaxHealth(), bar.maxHealth());

        // No AI, so a stray bolt cannot change the crystal count between the kill and the check.
        fight.guardian().setNoAi(true);
        fight.crystals().getFirst().killCrystal();
        TestServer.tick(2);
        // Two ticks later the bar shows 17, the 18 less the crystal just killed.
        assertEquals(17, barInfo().crystals());

        // Out of the fight's range the music stops.
        moveTo(player, origin.offset(400, 0, 0));
        // Forty-six ticks in all pass before the music is checked again.
        TestServer.tick(21);
        TestServer.tick(25);
        assertFalse(playing("guardian_eyes_in_the_void"), "the music played on out of range");
        // The guardian and crystals are removed by hand, since this class has no fight cleanup of
        // its own.
        fight.guardian().discard();
        fight.crystals().forEach(c -> c.discard());
    }

    @Test
    void shatterShowsItsTitleCard() throws Exception {
        BlockPos at = new BlockPos(601700, 80, 14000);
        // The player waits 10 blocks east of the shatter point and 20 blocks below it.
        moveTo(TestServer.player(), at.offset(10, -20, 0));
        ChaosCrystalShatter shatter = GuardianContent.get().shatter.get().create(end(), EntitySpawnReason.EVENT);
        shatter.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        shatter.setKillCount(3);
        end().addFreshEntity(shatter);
        Object title = null;
        // Polls the title field once per tick for up to 200 ticks; it is null until the client
        // shows a title card.
        for (int i = 0; i < 200 && title == null; i++) {
            TestServer.tick(1);
            title = field(GuardianTitle.class, "title");
        }
        assertNotNull(title, "no title card");
        assertEquals("The Chaos Crystal Shatters", title.toString());
    }

    @Test
    void barPayloadIsBoundedOnTheWayInAndAnInactiveOneClearsTheBar() throws Exception {
        // Both ints above 255 in this payload (300 and 999) must reach the client as 255, and its
        // status must read back as EXPOSED.
        GuardianBarPayload sent = new GuardianBarPayload(UUID.randomUUID(), true, 0.5f, 0.2f, 300, 999, 7,
                10f, 20f, 5f, 10f, false);
        DraconicNext.platform().sendToPlayer(TestServer.player(), sent);
        TestServer.tick(1); // handled on the client thread
        GuardianBarPayload got = barInfo();
        assertEquals(255, got.crystals());
        assertEquals(255, got.crystalsTotal());
        assertEquals(GuardianBarPayload.EXPOSED, got.status());
        assertEquals(sent.barId(), got.barId());
        assertEquals(0.5f, got.shield());
        // An inactive payload with the same bar id removes that bar, leaving the map empty.
        DraconicNext.platform().sendToPlayer(TestServer.player(), GuardianBarPayload.inactive(sent.barId()));
        TestServer.tick(1);
        assertTrue(bars().isEmpty());
    }

    private static boolean playing(String sound) {
        Identifier id = DraconicNext.id(sound);
        // A sound counts as playing when the location of any active sound equals the namespaced id
        // built from the name.
        return Minecraft.getInstance().getSoundManager().playing().stream().anyMatch(s -> id.equals(s.getLocation()));
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, ?> bars() throws Exception {
        return (Map<UUID, ?>) field(GuardianBossBar.class, "BARS");
    }

    private static GuardianBarPayload barInfo() throws Exception {
        // Takes the first bar in the map; the tests that call this have one bar at that point.
        Object animated = bars().values().iterator().next();
        java.lang.reflect.Field info = animated.getClass().getDeclaredField("info");
        info.setAccessible(true);
        return (GuardianBarPayload) info.get(animated);
    }

    private static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means only static fields can be read this way.
        return field.get(null);
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }

    private static void moveTo(ServerPlayer player, BlockPos pos) {
        player.teleport(new TeleportTransition(end(), new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }
}

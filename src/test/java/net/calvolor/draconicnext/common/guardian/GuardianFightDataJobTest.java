/*
 * Checks that guardian fight state survives a save and load. GuardianFightData goes through its
 * codec to JSON and back and replaces the End's stored data, and the guardian entity is saved to a
 * tag and loaded as a new entity. A restored manager, found by its origin, must keep its id, its
 * spawning stage and its progress. A loaded guardian must reattach to that manager with its
 * shield, arena origin and phase. A newer schema number is refused at parse time, and an unknown
 * spawn stage sends the summon back to its dormant start. The End's data object is saved before
 * each test and put back afterwards, with fights ended both before and after the swap.
 */
package net.calvolor.draconicnext.common.guardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 5: a fight's state saved with the level (GuardianFightData and the guardian entity) and restored. */
class GuardianFightDataJobTest {
    private Vec3 home;
    private ServerLevel homeLevel;
    /**
     * The End's fight data before the test; reload replaces it, so teardown puts this one back.
     */
    private GuardianFightData original;

    @BeforeEach
    void fighter() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
        player.setGameMode(GameType.SURVIVAL);
        player.setInvulnerable(true);
        original = GuardianFights.data(end());
    }

    @AfterEach
    void leave() {
        // Ends the fights in whatever data the test left in place, then restores the original data
        // and ends its fights too.
        GuardianFightJobTest.endFights(end());
        end().getDataStorage().set(GuardianFightData.TYPE, original);
        GuardianFightJobTest.endFights(end());
        ServerPlayer player = TestServer.player();
        player.setInvulnerable(false);
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    @Test
    void spawningFightResumesAfterAReload() {
        BlockPos origin = new BlockPos(602700, 60, 15000);
        moveTo(TestServer.player(), origin.offset(6, 0, 6));
        GuardianFightManager fight = GuardianFights.create(end(), origin);
        // Ticks until at least 5 crystals have risen, up to 600, so the save happens partway
        // through the spawn.
        for (int i = 0; i < 600 && fight.crystals().size() < 5; i++) TestServer.tick(1);
        assertTrue(fight.isSpawning());

        // From here on, GuardianFights.data returns the decoded copy rather than the live object.
        GuardianFightData reloaded = reload(GuardianFights.data(end()));
        assertEquals(original.guardiansKilled(), reloaded.guardiansKilled());
        assertTrue(reloaded.isArmed(origin));
        GuardianFightManager restored = GuardianFights.findNear(end(), origin, 0);
        assertNotNull(restored);
        assertEquals(fight.id(), restored.id());
        assertTrue(restored.isSpawning());

        // The summon goes on where it stopped: one guardian, the full ring of crystals, no more.
        for (int i = 0; i < 800 && (restored.guardian() == null || restored.isSpawning()); i++) TestServer.tick(1);
        assertNotNull(restored.guardian());
        // The count matches the full ring of 18, and all of them are alive.
        assertEquals(18, restored.crystals().size());
        assertEquals(18, restored.aliveCrystals());
    }

    @Test
    void guardianReattachesToItsFightAfterAReload() {
        BlockPos origin = new BlockPos(603700, 60, 16000);
        moveTo(TestServer.player(), origin.offset(6, 0, 6));
        GuardianFightManager fight = GuardianFights.create(end(), origin);
        for (int i = 0; i < 800 && (fight.guardian() == null || fight.isSpawning()); i++) TestServer.tick(1);
        DraconicGuardian guardian = fight.guardian();
        guardian.setNoAi(true);
        TestServer.tick(50);
        // A 200-point player attack lowers the shield below its maximum, which gives a value to
        // compare after loading.
        guardian.hurtServer(end(), end().damageSources().playerAttack(TestServer.player()), 200);
        float shield = guardian.getShieldPower();
        assertTrue(shield < guardian.maxShield());

        // The data is reloaded before the entity is recreated, so the loaded guardian meets the
        // decoded manager.
        GuardianFightData reloaded = reload(GuardianFights.data(end()));
        TagValueOutput saved = TagValueOutput.createWithContext(end().registryAccess());
        // Saved without the type id, because the entity is recreated below from the known guardian
        // type.
        guardian.saveWithoutId(saved);
        // The old guardian is discarded before the copy is added, so only one guardian of this
        // fight is in the level.
        guardian.discard();
        // Created with the LOAD reason and filled from the saved JSON before it joins the level.
        DraconicGuardian loaded = GuardianContent.get().guardian.get().create(end(), EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(end().registryAccess(), saved.json()));
        end().addFreshEntity(loaded);

        GuardianFightManager restored = reloaded.managers().stream().filter(m -> m.origin().equals(origin)).findFirst().orElseThrow();
        // Both links are checked: the entity points to the decoded manager, and the manager points
        // to the new entity.
        assertSame(restored, loaded.fight());
        assertSame(loaded, restored.guardian());
        assertEquals(origin, loaded.arenaOrigin());
        assertEquals(shield, loaded.getShieldPower(), 0.01f);
        assertEquals(guardian.maxShield(), loaded.maxShield(), 0.01f);
        assertEquals(GuardianPhase.CIRCLE, loaded.phases().currentType());
    }

    @Test
    void newerSchemaIsRefusedAndACorruptSpawnStageStartsOver() {
        JsonObject saved = encode(GuardianFights.data(end()));
        // A schema one past the supported version makes getOrThrow throw IllegalStateException.
        saved.addProperty("schema", GuardianFightData.SCHEMA_VERSION + 1);
        assertThrows(IllegalStateException.class,
                () -> GuardianFightData.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());

        BlockPos origin = new BlockPos(604700, 60, 17000);
        GuardianFightData data = new GuardianFightData();
        // A fresh data object holding one new manager, so the encoded managers array has it at
        // index 0.
        data.add(end(), GuardianFightManager.create(origin));
        JsonObject corrupt = encode(data);
        // Replaces the stage with a name that matches no stage and sets 500 spawn ticks.
        corrupt.getAsJsonArray("managers").get(0).getAsJsonObject().addProperty("spawn_stage", "NO_SUCH_STAGE");
        corrupt.getAsJsonArray("managers").get(0).getAsJsonObject().addProperty("spawn_ticks", 500);
        // Parsing still succeeds, and the decoded data replaces the End's data.
        end().getDataStorage().set(GuardianFightData.TYPE,
                GuardianFightData.CODEC.parse(JsonOps.INSTANCE, corrupt).getOrThrow());
        GuardianFightManager restored = GuardianFights.findNear(end(), origin, 0);
        // Re-anchored to the dormant start: nobody near, nothing rises.
        TestServer.tick(60);
        // Still spawning with no crystals, as at the start of a newly armed fight.
        assertTrue(restored.isSpawning());
        assertTrue(restored.crystals().isEmpty());
    }

    /** The data written out and read back, put in place of the level's data, as a restart does. */
    private static GuardianFightData reload(GuardianFightData data) {
        // Encode and then parse again, the round trip that a save and a load go through.
        GuardianFightData loaded = GuardianFightData.CODEC.parse(JsonOps.INSTANCE, encode(data)).getOrThrow();
        end().getDataStorage().set(GuardianFightData.TYPE, loaded);
        // Confirms that the lookup now returns the decoded object.
        assertSame(loaded, GuardianFights.data(end()));
        return loaded;
    }

    private static JsonObject encode(GuardianFightData data) {
        // The codec writes the data as a JSON object, which the schema test edits property by
        // property.
        JsonElement json = GuardianFightData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        return json.getAsJsonObject();
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }

    private static void moveTo(ServerPlayer player, BlockPos pos) {
        player.teleport(new TeleportTransition(end(), new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }
}

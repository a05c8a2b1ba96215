/*
 * Checks client-side effects in the same process as the test server. Blocks placed in the server's
 * level appear in Minecraft's client level a tick later, and a configured particle generator fills
 * the client's particle engine. A reactor collapse payload sent to the player turns the camera's
 * yaw away from the player's. Before each test the player moves near X and one tick lets the
 * client follow; afterwards it returns to its saved position.
 */
package net.calvolor.draconicnext.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.ClientEffectHooks;
import net.calvolor.draconicnext.common.block.ParticleGeneratorBlock;
import net.calvolor.draconicnext.common.block.ParticleGeneratorBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorCollapsePayload;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's effects: block entity effects ticking in the client level, particles, and the camera following the server's messages. */
class ClientEffectsJobTest {
    private static final int X = 900_100;
    /**
     * Client singleton; its level, particle engine and camera are read right after server ticks.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    private Vec3 home;

    @BeforeEach
    void inGame() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        // The tick after moving lets the client follow the player to the test area before anything
        // is placed.
        player.snapTo(X + 0.5, 64, 0.5);
        TestServer.tick(1);
    }

    @AfterEach
    void leave() {
        TestServer.player().snapTo(home);
        TestServer.tick(1);
    }

    /** Placed on the server, the infuser, the fusion core and the celestial manipulator tick their effects in the client level. */
    @Test
    void machineEffectsTickOnTheClient() {
        // z grows by 3 each pass (3, 6, 9), so each machine gets its own spot.
        int z = 0;
        for (String name : List.of("energy_infuser", "fusion_crafting_core", "celestial_manipulator")) {
            BlockPos pos = new BlockPos(X, 64, z += 3);
            // Flag 3 both updates neighbours and sends the change to clients.
            TestServer.player().level().setBlock(pos, BuiltInRegistries.BLOCK.getValue(DraconicNext.id(name)).defaultBlockState(), 3);
            // Right after placing, the client has no block entity there; it appears only after the
            // next tick.
            assertNull(minecraft.level.getBlockEntity(pos), name);
            TestServer.tick(1);
            BlockEntity entity = minecraft.level.getBlockEntity(pos);
            // Non-null client effects on the ClientEffectHooks.Holder show the effects were set up
            // in the client level.
            assertNotNull(((ClientEffectHooks.Holder) entity).clientEffects(), name + " has no client effects after a client tick");
        }
    }

    /** A running particle generator emits on the client: its particles come from the registered provider into the client's engine. */
    @Test
    void particleGeneratorEmitsIntoTheClientsParticleEngine() {
        BlockPos pos = new BlockPos(X, 64, 20);
        ServerLevel level = TestServer.player().level();
        level.setBlock(pos, BuiltInRegistries.BLOCK.getValue(DraconicNext.id("particle_generator")).defaultBlockState()
                .setValue(ParticleGeneratorBlock.INVERTED, true), 3); // inverted: runs without a signal
        ((ParticleGeneratorBlockEntity) level.getBlockEntity(pos)).configure(new ParticleSettings(ParticleSettings.DEFAULT.ranges(), 1, 0, false));
        // The engine is cleared first, so only particles from the next three ticks count. A match
        // must be a CustomParticle less than 3 blocks from the generator in both x and z.
        minecraft.particleEngine.clearParticles();
        TestServer.tick(3);
        assertTrue(minecraft.particleEngine.particles().stream().anyMatch(particle -> particle instanceof CustomParticle
                && Math.abs(particle.x() - pos.getX()) < 3 && Math.abs(particle.z() - pos.getZ()) < 3));
    }

    /** A reactor collapse message shakes the camera (through the camera mixin) of a player near it. */
    @Test
    void reactorCollapseMessageShakesTheCamera() {
        Camera camera = minecraft.gameRenderer.mainCamera();
        // Aligning with partial tick 0 and no shake active sets the camera yaw to the player's,
        // giving the baseline.
        camera.setEntity(minecraft.player);
        camera.alignWithEntity(0);
        assertEquals(minecraft.player.getYRot(), camera.yRot());

        DraconicNext.platform().sendToPlayer(TestServer.player(), new ReactorCollapsePayload(
                Level.OVERWORLD.identifier(), new BlockPos(X, 64, 10), 0, 1.0F, 16, 256, true));
        TestServer.tick(1);
        // Realigning after the payload's tick must now give a yaw different from the player's.
        camera.alignWithEntity(0);
        assertNotEquals(minecraft.player.getYRot(), camera.yRot(), "no shake after the collapse message");
        // Detaches the camera so the entity set here does not stay bound after the test.
        camera.setEntity(null);
    }
}

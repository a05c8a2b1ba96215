/*
 * Drives plasma blast scars through the de_blast_scar server command in the overworld and checks
 * the results. A scar shows up as the PLASMA_SCAR biome at a spot, sets survival players in it on
 * fire, then ends, and the old biome returns. run issues a command from a given block, and its
 * integer result is used as the new scar's id for create and as the number of scars ended for
 * expire. Each test works at its own x offset so that scars do not overlap.
 */
package net.calvolor.draconicnext.common.world.scar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** Plasma scars: made by the command (as by a blast), painted over the ticks, burning, then healing. */
class BlastScarJobTest {
    /**
     * Base x for these scars. The tests sit 200 blocks apart, well beyond a 16-block radius.
     */
    private static final int X = 500_600;

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    private static int run(BlockPos at, String command) {
        CommandSourceStack source = TestServer.get().createCommandSourceStack()
                .withLevel(level()).withPosition(new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
        return TestServer.get().getCommands().performPrefixedCommand(source, command);
    }

    private static boolean scarred(BlockPos pos) {
        // Biomes are stored per 4×4×4 cell, so block coordinates are turned into quart coordinates
        // first.
        return level().getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())).is(BlastScars.PLASMA_SCAR);
    }

    @Test
    void scarIsPaintedBurnsAndHeals() {
        BlockPos origin = new BlockPos(X, 70, 0);
        int id = run(origin, "de_blast_scar create 16 100 50");
        // A positive result is the id of the new scar.
        assertTrue(id > 0);
        TestServer.tick(20);
        assertTrue(scarred(origin), "painted");
        // The point (8, 10, -8) is about 15.1 blocks from the origin, inside radius 16, while 40
        // blocks east is outside it.
        assertTrue(scarred(origin.offset(8, 10, -8)));
        assertFalse(scarred(origin.offset(40, 0, 0)), "only inside the radius");

        ServerPlayer player = TestServer.player();
        // Survival mode and cleared fire make any burning come from the scar alone.
        player.setGameMode(GameType.SURVIVAL);
        player.clearFire();
        player.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        TestServer.tick(10);
        assertTrue(player.getRemainingFireTicks() > 0, "a scar in its fire phase sets the living alight");

        // That makes 180 ticks since the scar was made, by which time it must have healed and left
        // the saved data.
        TestServer.tick(150);
        player.clearFire();
        assertFalse(scarred(origin), "the original biome returns once the scar's life is over");
        assertTrue(BlastScarData.get(level()).scars().stream().noneMatch(scar -> scar.id == id));
        // Fire is cleared, then 10 more ticks show the healed ground no longer sets the player
        // alight.
        TestServer.tick(10);
        assertEquals(0, player.getRemainingFireTicks());
    }

    @Test
    void expireCommandHealsAtOnceAndCreativePlayersDontBurn() {
        BlockPos origin = new BlockPos(X + 200, 70, 0);
        // The large values keep this scar alive for the whole test, so only the expire command
        // ends it.
        int id = run(origin, "de_blast_scar create 16 100000 100000");
        TestServer.tick(20);
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.CREATIVE);
        player.clearFire();
        player.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        TestServer.tick(10);
        assertEquals(0, player.getRemainingFireTicks());
        // Survival is restored so later tests start from the same mode.
        player.setGameMode(GameType.SURVIVAL);

        assertEquals(0, run(origin, "de_blast_scar expire 9999"), "an unknown id expires nothing");
        assertTrue(scarred(origin));
        // Expiring a known id returns 1, and within 40 ticks the original biome is back.
        assertEquals(1, run(origin, "de_blast_scar expire " + id));
        TestServer.tick(40);
        assertFalse(scarred(origin));
    }

    @Test
    void scarNeedsTheMinimumRadius() {
        BlockPos origin = new BlockPos(X + 400, 70, 0);
        int before = BlastScarData.get(level()).scars().size();
        // Radius 4 is refused: the command returns 0 and no scar is added.
        assertEquals(0, run(origin, "de_blast_scar create 4"));
        assertEquals(before, BlastScarData.get(level()).scars().size());
    }
}

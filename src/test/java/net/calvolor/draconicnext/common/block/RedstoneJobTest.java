/*
 * Checks two redstone blocks on the shared test server by reading the strongest signal at the
 * block east of each. The potentiometer is stepped by normal and sneaking uses; the rain sensor is
 * tested under changing weather and a roof. setUp saves the level's rain and thunder flags, and
 * tearDown writes them back and releases the shift key. This keeps weather changed here from
 * carrying over into other tests.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Potentiometer (a redstone level 0-15 set by use, sneak lowers it) and rain sensor (a signal while rain falls on it). */
class RedstoneJobTest {
    private static final int X = 101200;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Weather flags from before the test, put back in tearDown.
     */
    private boolean raining;
    private boolean thundering;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        raining = level.isRaining();
        thundering = level.isThundering();
    }

    @AfterEach
    void tearDown() {
        player.setShiftKeyDown(false);
        level.setWeatherParameters(0, 0, raining, thundering);
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    private void use(BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    @Test
    void potentiometerStepsBetweenZeroAndFifteen() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(pos, block("potentiometer").defaultBlockState());
        BlockPos beside = pos.relative(Direction.EAST);
        // The block east of pos reads the potentiometer's output, which starts at 0.
        assertEquals(0, level.getBestNeighborSignal(beside));
        use(pos, false);
        use(pos, false);
        assertEquals(2, level.getBestNeighborSignal(beside));
        // A sneaking use lowers the level by one, from 2 to 1. Two more sneaking uses go 1 to 0
        // and then stay at 0, so the level does not drop below 0.
        use(pos, true);
        assertEquals(1, level.getBestNeighborSignal(beside));
        use(pos, true);
        use(pos, true);
        assertEquals(0, level.getBestNeighborSignal(beside));
        // Twenty uses from 0 would give 20 without a cap; the signal reads 15, so stepping stops
        // at 15.
        for (int i = 0; i < 20; i++) use(pos, false);
        assertEquals(15, level.getBestNeighborSignal(beside));
    }

    @Test
    void rainSensorSignalsWhileRainFallsOnIt() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        // Clear weather with rain off, so two ticks after placement the sensor gives 0.
        level.setWeatherParameters(0, 6000, false, false);
        level.setBlockAndUpdate(pos, block("rain_sensor").defaultBlockState());
        BlockPos beside = pos.relative(Direction.EAST);
        TestServer.tick(2);
        assertEquals(0, level.getBestNeighborSignal(beside));
        level.setWeatherParameters(0, 6000, true, false);
        // Each weather or roof change is followed by a 21-tick wait before the sensor's output is
        // read.
        TestServer.tick(21);
        assertEquals(15, level.getBestNeighborSignal(beside));
        // A roof keeps the rain off.
        level.setBlockAndUpdate(pos.above(3), Blocks.DIRT.defaultBlockState());
        TestServer.tick(21);
        assertEquals(0, level.getBestNeighborSignal(beside));
        level.removeBlock(pos.above(3), false);
        TestServer.tick(21);
        // With the roof removed and rain still on, the block state's POWERED property is true
        // again.
        assertTrue(level.getBlockState(pos).getValue(RainSensorBlock.POWERED));
        // Rain off with a clear duration of 6000 ends the rain, and POWERED goes false after the
        // wait.
        level.setWeatherParameters(6000, 0, false, false);
        TestServer.tick(21);
        assertFalse(level.getBlockState(pos).getValue(RainSensorBlock.POWERED));
    }
}

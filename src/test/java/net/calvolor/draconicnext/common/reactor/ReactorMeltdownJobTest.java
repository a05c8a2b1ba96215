/*
 * Builds a reactor in the shared test server's overworld, forces it into a worn-through running
 * state, and follows it through containment failure, a shortened fuse and the blast. Dirt is laid
 * three blocks under the core, four stabilizers are set facing inward, then the core. After one
 * tick the phase must be BEYOND_HOPE. The countdown is cut through a save-and-load round trip, and
 * the server ticks until the core's block entity is gone. The dirt, the pig and the scar data are
 * then checked, and the scar is expired before the test ends.
 */
package net.calvolor.draconicnext.common.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.world.scar.BlastScar;
import net.calvolor.draconicnext.common.world.scar.BlastScarData;
import net.calvolor.draconicnext.common.world.scar.BlastScars;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** A reactor whose wall gives way: containment fails, the fuse runs out, the blast clears the ground and leaves a scar. */
class ReactorMeltdownJobTest {
    /**
     * Lies far from the X values the tool tests in this suite use, so its blast and dirt layer
     * stay apart from their floors.
     */
    private static final BlockPos CORE = new BlockPos(500_300, 100, 300);

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    @Test
    void wornOutWallCollapsesIntoABlast() {
        ServerLevel level = level();
        // Covers -8 to +8 on X and Z, three blocks below the core: a 17 by 17 layer of 289 blocks,
        // the same box counted after the blast.
        for (BlockPos pos : BlockPos.betweenClosed(CORE.offset(-8, -3, -8), CORE.offset(8, -3, 8))) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 2);
        }
        // Each stabilizer sits four blocks out on one horizontal side and faces back toward the
        // core, the opposite of that side.
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            level.setBlock(CORE.relative(side, 4), DraconicNext.content().reactor.stabilizer.get().defaultBlockState()
                    .setValue(ReactorComponentBlock.FACING, side.getOpposite()), 3);
        }
        // The core goes in after the stabilizers, with flag 3 so neighbours are updated as well.
        level.setBlock(CORE, DraconicNext.content().reactor.core.get().defaultBlockState(), 3);
        ReactorCoreBlockEntity core = (ReactorCoreBlockEntity) level.getBlockEntity(CORE);
        ((ReactorComponentBlockEntity) level.getBlockEntity(CORE.relative(Direction.NORTH, 4))).pokeCore();
        assertTrue(core.structureValid());
        // A running reactor whose wall has worn through.
        ReactorState state = core.controller().snapshot();
        // Keeps the snapshot's schema so the restored state matches the controller, and sets phase
        // RUNNING; the other fields are passed positionally to ReactorState.
        core.controller().restore(new ReactorState(state.schema(), ReactorPhase.RUNNING, true, false, 100, 44, 9000,
                1, 1, 1, 100, 720_000, 0, 1_000_000));
        // The shared player watches from afar (a blast is lethal); a pig stands near.
        TestServer.player().closeContainer();
        // The player stands 200 blocks east of the core at its height, centred on the block.
        TestServer.player().teleportTo(CORE.getX() + 200.5, CORE.getY(), CORE.getZ() + 0.5);
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        // Ten blocks east of the core, on the same side as the player, so a push away from the
        // core shows as positive X motion.
        pig.setPos(CORE.getX() + 10.5, CORE.getY(), CORE.getZ() + 0.5);
        level.addFreshEntity(pig);

        // One tick lets the controller act on the worn wall, move to BEYOND_HOPE and set the fuse.
        TestServer.tick(1);
        assertEquals(ReactorPhase.BEYOND_HOPE, core.controller().snapshot().phase());
        // Both ends of the range are inclusive.
        assertTrue(core.explosionCountdown() >= 900 && core.explosionCountdown() <= 1500, "fuse");
        // Shorten the fuse as a saved world would bring it back.
        CompoundTag saved = core.saveWithoutMetadata(level.registryAccess());
        // Replacing the countdown in the saved tag and loading it back shortens the wait without
        // touching the controller's state.
        saved.putInt("explosion_countdown", 30);
        core.loadWithComponents(saved, level.registryAccess());

        // Stops as soon as the block entity at CORE is no longer this object, or after 600 ticks,
        // so a fuse that never fires fails on the next assertion instead of hanging.
        for (int i = 0; i < 600 && level.getBlockEntity(CORE) == core; i++) TestServer.tick(1);
        assertFalse(level.getBlockState(CORE).is(DraconicNext.content().reactor.core.get()), "the core is gone after the blast");
        assertTrue(pig.getHealth() < pig.getMaxHealth(), "the blast hurts the pig");
        // Either pushed toward positive X, away from the core, or already killed.
        assertTrue(pig.getDeltaMovement().x > 0 || !pig.isAlive(), "and pushes it away");
        int dirt = 0;
        for (BlockPos pos : BlockPos.betweenClosed(CORE.offset(-8, -3, -8), CORE.offset(8, -3, 8))) {
            if (level.getBlockState(pos).is(Blocks.DIRT)) dirt++;
        }
        // 17 * 17 / 2 is 144 in integer division, so at most 143 of the 289 dirt blocks may
        // remain.
        assertTrue(dirt < 17 * 17 / 2, "the ground is cleared or melted: " + dirt + " dirt left");
        // Matched on the core's exact X and Z; null when no scar is there.
        BlastScar scar = BlastScarData.get(level).scars().stream()
                .filter(s -> s.x == CORE.getX() && s.z == CORE.getZ()).findFirst().orElse(null);
        assertNotNull(scar, "a large blast leaves a scar");

        // The predicate selects this scar by identity; the loop then ticks, up to 1000 times,
        // until it has left the level's scar data.
        BlastScars.expire(level, s -> s == scar);
        for (int i = 0; i < 1000 && BlastScarData.get(level).scars().contains(scar); i++) TestServer.tick(1);
        // The pig is removed so it does not stay in the shared level.
        pig.discard();
    }
}

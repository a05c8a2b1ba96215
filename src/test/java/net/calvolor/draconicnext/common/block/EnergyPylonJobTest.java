/*
 * Tests the energy pylon: glass placed above or below it turns into a lens and sets the pylon's
 * `LENS` property to that side. Using the pylon connects it to an online core in reach, and
 * further uses cycle through the cores in reach; sneak-use sets `OUTPUT`, and using the lens
 * clears it. `onlineCore` builds a tier 1 core with no shell, sets four stabilizers two blocks
 * out, activates it from its menu and waits 45 ticks for it to go online.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.api.energy.EnergyCoreController.Phase;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;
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

/** Energy pylon and lens: glass becomes the lens, the pylon moves a core's energy in or out, use cycles cores. */
class EnergyPylonJobTest {
    private static final int X = 100200;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
    }

    @AfterEach
    void tearDown() {
        player.closeContainer();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    private void use(BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    /** A tier 1 core (no shell) with four single stabilizers, activated from its menu and formed. */
    private EnergyCoreBlockEntity onlineCore(BlockPos core) {
        level.setBlockAndUpdate(core, block("energy_storage_core").defaultBlockState());
        // A tier 1 core takes single stabilizers two blocks out on each horizontal side.
        for (Direction side : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            level.setBlockAndUpdate(core.relative(side, 2), block("energy_core_stabilizer").defaultBlockState());
        }
        // Two ticks let the stabilizers settle before the menu button activates the core.
        TestServer.tick(2);
        use(core, false);
        assertTrue(((MachineMenu) player.containerMenu).clickMenuButton(player, 0));
        player.closeContainer();
        TestServer.tick(45);
        EnergyCoreBlockEntity entity = (EnergyCoreBlockEntity) level.getBlockEntity(core);
        assertEquals(Phase.ONLINE, entity.controller().phase());
        return entity;
    }

    @Test
    void pylonFillsAndDrainsTheCore() {
        EnergyCoreBlockEntity core = onlineCore(new BlockPos(X + 10, 100, 10));
        // The pylon stands six blocks south of the core, on the same X and height.
        BlockPos pylon = new BlockPos(X + 10, 100, 16);
        level.setBlockAndUpdate(pylon, block("energy_pylon").defaultBlockState());
        level.setBlockAndUpdate(pylon.above(), Blocks.GLASS.defaultBlockState());
        BlockPos source = pylon.relative(Direction.EAST);
        level.setBlockAndUpdate(source, block("creative_rf_source").defaultBlockState());
        // One tick turns the glass into a lens, and the pylon's `LENS` property becomes UP.
        TestServer.tick(1);
        assertTrue(level.getBlockState(pylon.above()).is(block("energy_pylon_lens")));
        assertEquals(EnergyStructureBlock.LensSide.UP, level.getBlockState(pylon).getValue(EnergyStructureBlock.LENS));
        use(pylon, false);
        EnergyPylonBlockEntity entity = (EnergyPylonBlockEntity) level.getBlockEntity(pylon);
        assertSame(core, entity.connectedCore());
        // Three ticks move energy from the creative source next to the pylon into the core, and
        // the pylon's comparator reads above 0.
        TestServer.tick(3);
        long stored = core.energy().amount();
        assertTrue(stored > 0);
        assertTrue(level.getBlockState(pylon).getAnalogOutputSignal(level, pylon, Direction.NORTH) > 0);

        // Sneak-use turns it to output: the machine beside it is fed from the core.
        level.removeBlock(source, false);
        use(pylon, true);
        assertTrue(level.getBlockState(pylon).getValue(EnergyStructureBlock.OUTPUT));
        level.setBlockAndUpdate(source, block("energy_infuser").defaultBlockState());
        TestServer.tick(3);
        long fed = ((EnergyInfuserBlockEntity) level.getBlockEntity(source)).energy().amount();
        assertTrue(fed > 0);
        // The core lost exactly what the infuser received.
        assertEquals(stored - fed, core.energy().amount());

        // Using the lens flips the pylon back to input.
        use(pylon.above(), false);
        assertFalse(level.getBlockState(pylon).getValue(EnergyStructureBlock.OUTPUT));
    }

    @Test
    void withoutItsLensThePylonReachesNoCore() {
        // With no lens, using the pylon connects to no core.
        onlineCore(new BlockPos(X + 40, 100, 10));
        BlockPos pylon = new BlockPos(X + 40, 100, 16);
        level.setBlockAndUpdate(pylon, block("energy_pylon").defaultBlockState());
        use(pylon, false);
        EnergyPylonBlockEntity entity = (EnergyPylonBlockEntity) level.getBlockEntity(pylon);
        assertNull(entity.connectedCore());
        // Glass below gives a lens on the DOWN side, and the next use connects.
        level.setBlockAndUpdate(pylon.below(), Blocks.GLASS.defaultBlockState());
        TestServer.tick(1);
        assertEquals(EnergyStructureBlock.LensSide.DOWN, level.getBlockState(pylon).getValue(EnergyStructureBlock.LENS));
        use(pylon, false);
        assertTrue(entity.connectedCore() != null);
        // The pylon gone, its lens turns back into glass.
        level.removeBlock(pylon, false);
        assertTrue(level.getBlockState(pylon.below()).is(Blocks.GLASS));
    }

    @Test
    void useCyclesTheCoresInReach() {
        // The cores are at Z 10 and 24 and the pylon is at Z 16, six and eight blocks away; the
        // first use picks the near one, the next the far one, and the third wraps back to the near
        // one.
        EnergyCoreBlockEntity near = onlineCore(new BlockPos(X + 70, 100, 10));
        EnergyCoreBlockEntity far = onlineCore(new BlockPos(X + 70, 100, 24));
        BlockPos pylon = new BlockPos(X + 70, 100, 16);
        level.setBlockAndUpdate(pylon, block("energy_pylon").defaultBlockState());
        level.setBlockAndUpdate(pylon.above(), Blocks.GLASS.defaultBlockState());
        EnergyPylonBlockEntity entity = (EnergyPylonBlockEntity) level.getBlockEntity(pylon);
        use(pylon, false);
        assertSame(near, entity.connectedCore());
        use(pylon, false);
        assertSame(far, entity.connectedCore());
        use(pylon, false);
        assertSame(near, entity.connectedCore());
    }
}

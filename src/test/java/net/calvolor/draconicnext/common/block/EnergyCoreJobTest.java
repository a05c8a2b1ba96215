/*
 * Drives the energy storage core through its menu buttons; as these tests use them, 0 activates, 1
 * and 2 step the tier down and up, 3 assembles the shell from the inventory, 4 turns on the build
 * guide, and a flagged value sets the colour. `buildTier2` makes a tier 2 core with its six
 * draconium shell blocks and four single stabilizers three blocks out. Tests then activate it,
 * tick the server through the FORMING phase to ONLINE, and check what breaking a shell part or a
 * stabilizer undoes. Each test uses its own offset from X so structures never touch.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.api.energy.EnergyCoreController.Phase;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Energy core: tier, build guide, assembly from the inventory, forming, storage, comparator, colour, dissolving. */
class EnergyCoreJobTest {
    private static final int X = 100000;
    /**
     * The four sides on which single stabilizers sit around the core.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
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

    /**
     * Stands the player two blocks above the block's centre and uses it with an empty hand, which
     * opens a core's menu.
     */
    private void use(BlockPos pos) {
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** A tier 2 core opened through its block, its shell assembled from the inventory and four single stabilizers. */
    private EnergyCoreBlockEntity buildTier2(BlockPos core) {
        level.setBlockAndUpdate(core, block("energy_storage_core").defaultBlockState());
        use(core);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.containerMenu);
        EnergyCoreBlockEntity entity = (EnergyCoreBlockEntity) level.getBlockEntity(core);
        // Button 2 raises the tier from 1 to 2.
        assertTrue(menu.clickMenuButton(player, 2));
        assertEquals(2, entity.controller().tier());
        // Six blocks, one for each face of the core, is exactly what a tier 2 shell takes.
        player.getInventory().add(new ItemStack(block("draconium_block"), 6));
        assertTrue(menu.clickMenuButton(player, 3));
        // Assembly places the blocks over later ticks, so four ticks pass before the inventory and
        // the six faces are checked.
        TestServer.tick(4);
        assertEquals(0, player.getInventory().countItem(block("draconium_block").asItem()));
        for (Direction side : Direction.values()) assertTrue(level.getBlockState(core.relative(side)).is(block("draconium_block")));
        for (Direction side : HORIZONTAL) {
            // Stabilizers three blocks out on each side; the two ticks after let them settle
            // before the core is activated.
            level.setBlockAndUpdate(core.relative(side, 3), block("energy_core_stabilizer").defaultBlockState());
        }
        TestServer.tick(2);
        return entity;
    }

    @Test
    void assembledCoreFormsStoresAndDissolves() {
        BlockPos core = new BlockPos(X + 10, 100, 10);
        EnergyCoreBlockEntity entity = buildTier2(core);
        MachineMenu menu = (MachineMenu) player.containerMenu;
        assertTrue(menu.clickMenuButton(player, 0));
        // After 20 ticks the core is still forming; by 45 ticks in all it is online.
        TestServer.tick(20);
        assertEquals(Phase.FORMING, entity.controller().phase());
        TestServer.tick(25);
        assertEquals(Phase.ONLINE, entity.controller().phase());
        for (Direction side : Direction.values()) {
            // Every face block has become a part block entity owned by this core.
            assertTrue(level.getBlockEntity(core.relative(side)) instanceof EnergyCorePartBlockEntity part && part.belongsTo(core));
        }
        for (Direction side : HORIZONTAL) {
            assertTrue(((EnergyStabilizerBlockEntity) level.getBlockEntity(core.relative(side, 3))).claimedBy(core));
        }

        long capacity = entity.energy().limits().capacity();
        // A tier 2 core holds 240,000,000 units.
        assertEquals(240_000_000L, capacity);
        assertEquals(0, level.getBlockState(core).getAnalogOutputSignal(level, core, Direction.NORTH));
        while (entity.energy().insert(Long.MAX_VALUE, false) > 0) TestServer.tick(1);
        assertEquals(capacity, entity.energy().amount());
        // The comparator reads 0 when empty and 15 when full.
        assertEquals(15, level.getBlockState(core).getAnalogOutputSignal(level, core, Direction.NORTH));

        // The colour flag is OR'ed with an RGB value in the button id, here 0x12AB34; the default
        // button resets the colour to -1.
        assertTrue(menu.clickMenuButton(player, MachineMenu.CORE_COLOUR_FLAG | 0x12AB34));
        assertEquals(0x12AB34, entity.colour());
        assertTrue(menu.clickMenuButton(player, MachineMenu.CORE_COLOUR_DEFAULT));
        assertEquals(-1, entity.colour());

        // Breaking one part dissolves the core: the other parts turn back into the shell, the stabilizers are freed.
        player.gameMode.destroyBlock(core.above());
        // Destroying the part above the core sets it back to IDLE at once, restores the shell
        // block below and frees all four stabilizers; the comparator reads 0 again.
        assertEquals(Phase.IDLE, entity.controller().phase());
        assertTrue(level.getBlockState(core.below()).is(block("draconium_block")));
        for (Direction side : HORIZONTAL) {
            assertNull(((EnergyStabilizerBlockEntity) level.getBlockEntity(core.relative(side, 3))).claimant());
        }
        assertEquals(0, level.getBlockState(core).getAnalogOutputSignal(level, core, Direction.NORTH));
    }

    @Test
    void activationNeedsTheShellAndTheStabilizers() {
        BlockPos core = new BlockPos(X + 40, 100, 10);
        EnergyCoreBlockEntity entity = buildTier2(core);
        MachineMenu menu = (MachineMenu) player.containerMenu;
        // Activation is refused while one stabilizer is missing.
        level.removeBlock(core.relative(Direction.NORTH, 3), false);
        assertFalse(menu.clickMenuButton(player, 0));
        level.setBlockAndUpdate(core.relative(Direction.NORTH, 3), block("energy_core_stabilizer").defaultBlockState());
        // A dirt block in the shell is refused as well; with draconium back in place, activation
        // succeeds.
        level.setBlockAndUpdate(core.above(), Blocks.DIRT.defaultBlockState());
        assertFalse(menu.clickMenuButton(player, 0));
        level.setBlockAndUpdate(core.above(), block("draconium_block").defaultBlockState());
        assertTrue(menu.clickMenuButton(player, 0));
        // A shell block taken away while forming stops the forming.
        TestServer.tick(5);
        // The lower shell block is removed five ticks into forming; 40 ticks later the core is
        // idle and the part above did not become a part block entity.
        level.removeBlock(core.below(), false);
        TestServer.tick(40);
        assertEquals(Phase.IDLE, entity.controller().phase());
        assertFalse(level.getBlockEntity(core.above()) instanceof EnergyCorePartBlockEntity);
    }

    @Test
    void assemblyNeedsTheMaterialsAndTheGuideOnlyWhileIdle() {
        BlockPos core = new BlockPos(X + 70, 100, 10);
        level.setBlockAndUpdate(core, block("energy_storage_core").defaultBlockState());
        use(core);
        MachineMenu menu = (MachineMenu) player.containerMenu;
        EnergyCoreBlockEntity entity = (EnergyCoreBlockEntity) level.getBlockEntity(core);
        assertTrue(menu.clickMenuButton(player, 2));
        // Five draconium blocks are one short of a tier 2 shell, so assembly is refused; nothing
        // is placed and nothing is taken from the inventory.
        player.getInventory().add(new ItemStack(block("draconium_block"), 5));
        assertFalse(menu.clickMenuButton(player, 3));
        TestServer.tick(4);
        assertTrue(level.getBlockState(core.above()).isAir());
        assertEquals(5, player.getInventory().countItem(block("draconium_block").asItem()));
        // With the guide on, a tier 2 core lists six structure blocks.
        assertTrue(menu.clickMenuButton(player, 4));
        assertTrue(entity.buildGuide());
        assertEquals(6, entity.structureBlocks().size());
        // Tier 1 has no lower tier; an idle core may go down again.
        assertTrue(menu.clickMenuButton(player, 1));
        assertFalse(menu.clickMenuButton(player, 1));
        assertEquals(1, entity.controller().tier());
    }

    /** Tier 6 and up want rings of stabilizers: each ring forms by itself when placed, and the core claims the rings. */
    @Test
    void aLargeCoreClaimsStabilizerRings() {
        BlockPos core = new BlockPos(X + 200, 100, 10);
        level.setBlockAndUpdate(core, block("energy_storage_core").defaultBlockState());
        use(core);
        MachineMenu menu = (MachineMenu) player.containerMenu;
        EnergyCoreBlockEntity entity = (EnergyCoreBlockEntity) level.getBlockEntity(core);
        // Five clicks raise the tier from 1 to 6.
        for (int tier = 2; tier <= 6; tier++) assertTrue(menu.clickMenuButton(player, 2));
        player.setGameMode(GameType.CREATIVE); // a creative player's assembly takes nothing from the inventory
        assertTrue(menu.clickMenuButton(player, 3));
        // Ticks until assembly ends, capped at 1000 ticks; a null first invalid block means the
        // whole shell is in place.
        for (int i = 0; i < 1000 && entity.assembling(); i++) TestServer.tick(1);
        assertTrue(entity.firstInvalidBlock() == null);
        Direction[] axes = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
        for (Direction side : axes) {
            // A ring is centred six blocks out on each horizontal side.
            BlockPos centre = core.relative(side, 6);
            Direction.Axis axis = side.getAxis();
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Each ring is a 3×3 square across its axis: on the X axis it spans Y and Z, on
                // the Z axis it spans X and Y.
                BlockPos at = axis == Direction.Axis.X ? centre.offset(0, a, b) : centre.offset(a, b, 0);
                level.setBlockAndUpdate(at, block("energy_core_stabilizer").defaultBlockState());
            }
        }
        TestServer.tick(2);
        for (Direction side : axes) {
            // Each ring's centre reports the axis of the side it sits on, showing the ring formed
            // by itself before the core is activated.
            assertEquals(side.getAxis(), ((EnergyStabilizerBlockEntity) level.getBlockEntity(core.relative(side, 6))).ringAxis());
        }
        player.snapTo(core.getX() + 0.5, core.getY() + 8, core.getZ() + 0.5);
        assertTrue(menu.clickMenuButton(player, 0));
        TestServer.tick(45);
        assertEquals(Phase.ONLINE, entity.controller().phase());
        for (Direction side : axes) {
            assertTrue(((EnergyStabilizerBlockEntity) level.getBlockEntity(core.relative(side, 6))).claimedBy(core));
        }
        // Breaking a ring member dissolves its ring and the core.
        player.gameMode.destroyBlock(core.relative(Direction.EAST, 6).above());
        assertEquals(Phase.IDLE, entity.controller().phase());
        // The shell turns back into its own block kinds: draconium four blocks up, and a redstone
        // block directly above the core.
        assertTrue(level.getBlockState(core.relative(Direction.UP, 4)).is(block("draconium_block")));
        assertTrue(level.getBlockState(core.above()).is(Blocks.REDSTONE_BLOCK));
    }
}

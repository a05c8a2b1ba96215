/*
 * Drives flux and fluid gates inside the shared test server through the same paths a player uses:
 * block use to open the menu, settings payloads sent as if from a client, neighbouring redstone
 * blocks, item placement, and the transfer lookups on each side. Each test builds its own rig at a
 * separate x offset from X, so rigs never touch. Rates are measured by perTick, which samples the
 * infuser's energy across one tick once the gate has had time to settle. The player is reset
 * before and after each test, so sneak state and open menus do not carry over.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.FlowSettings;
import net.calvolor.draconicnext.common.menu.FlowSettingsPayload;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Flux and fluid gates: throughput between low and high by redstone along the chosen curve, set from the screen, kept on the item. */
class FlowGateJobTest {
    /**
     * Base x coordinate for this class's rigs; the tests add distinct offsets (10, 40, 70, 100,
     * 104) so their blocks never overlap.
     */
    private static final int X = 101400;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // Level and player come from the one shared server, so the player is put back in survival
        // with an empty inventory before every test.
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    @AfterEach
    void tearDown() {
        // Undoes what use and the screen tests leave behind: a sneak flag and an open MachineMenu.
        player.setShiftKeyDown(false);
        player.closeContainer();
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    /**
     * Right-clicks the block with an empty hand from two blocks above, hitting its top face.
     * Sneaking selects the sneak-use branch, and the flag is cleared afterwards so later calls
     * start unsneaked.
     */
    private void use(BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    /** A source behind a gate facing east, an infuser in front; returns the gate's position. */
    private BlockPos line(int x) {
        BlockPos gate = new BlockPos(X + x, 100, 10);
        level.setBlockAndUpdate(gate.relative(Direction.WEST), block("creative_rf_source").defaultBlockState());
        level.setBlockAndUpdate(gate, block("flux_gate").defaultBlockState().setValue(FlowGateBlock.FACING, Direction.EAST));
        level.setBlockAndUpdate(gate.relative(Direction.EAST), block("energy_infuser").defaultBlockState());
        return gate;
    }

    /** Energy the infuser in front of the gate got in one tick, once the gate's rate has settled. */
    private long perTick(BlockPos gate) {
        // Twelve ticks let a new setting or redstone change reach its steady rate before the
        // one-tick sample is taken.
        TestServer.tick(12);
        EnergyInfuserBlockEntity infuser = (EnergyInfuserBlockEntity) level.getBlockEntity(gate.relative(Direction.EAST));
        long before = infuser.energy().amount();
        TestServer.tick(1);
        // The difference is one tick's delivery, so the asserts compare it directly with the
        // gate's per-tick low and high.
        return infuser.energy().amount() - before;
    }

    @Test
    void settingsFromTheScreenAndRedstoneSetTheRate() {
        BlockPos gate = line(10);
        use(gate, false);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.containerMenu);
        // The payload carries the open menu's containerId, low 100, high 1600 and the response as
        // its ordinal, as the screen would send it.
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(menu.containerId, 100, 1600,
                FlowGateController.Response.SMOOTH.ordinal()));
        // One tick passes before the controller is read, so the payload is expected to have been
        // applied by then.
        TestServer.tick(1);
        FlowGateBlockEntity entity = (FlowGateBlockEntity) level.getBlockEntity(gate);
        assertEquals(100, entity.controller().low());
        assertEquals(1600, entity.controller().high());
        // No redstone is next to the gate yet, so the rate sits at low.
        assertEquals(100, perTick(gate));
        BlockPos knob = gate.relative(Direction.NORTH);
        // A potentiometer at full power 15, north of the gate, drives it to high.
        level.setBlockAndUpdate(knob, block("potentiometer").defaultBlockState().setValue(PotentiometerBlock.POWER, 15));
        assertEquals(1600, perTick(gate));
        // Smooth: the square of the signal; half way up gives far less than half of the span.
        level.setBlockAndUpdate(knob, block("potentiometer").defaultBlockState().setValue(PotentiometerBlock.POWER, 5));
        // Power 5 gives 5² / 15² = 25/225 of the 1500 span. With int arithmetic, 1500 * 25 / 225 =
        // 166, so the gate must pass 266 per tick.
        assertEquals(100 + 1500 * 25 / 225, perTick(gate));
        // Switching to INVERTED with the same bounds turns a full signal into the low end.
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(menu.containerId, 100, 1600,
                FlowGateController.Response.INVERTED.ordinal()));
        TestServer.tick(1);
        level.setBlockAndUpdate(knob, block("potentiometer").defaultBlockState().setValue(PotentiometerBlock.POWER, 15));
        assertEquals(100, perTick(gate));
    }

    @Test
    void aBadResponseOrAnotherMenuChangesNothing() {
        BlockPos gate = line(40);
        use(gate, false);
        MachineMenu menu = (MachineMenu) player.containerMenu;
        FlowGateBlockEntity entity = (FlowGateBlockEntity) level.getBlockEntity(gate);
        // Known bounds 5 and 50 are set first, so any payload that got through would show up as a
        // change.
        entity.configure(5, 50);
        // Three payloads that must each be refused: a response ordinal 7, a containerId that is
        // not the open menu's, and a negative low.
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(menu.containerId, 1, 2, 7));
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(menu.containerId + 1, 1, 2, 0));
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(menu.containerId, -1, 2, 0));
        TestServer.tick(1);
        assertEquals(5, entity.controller().low());
        assertEquals(50, entity.controller().high());
    }

    @Test
    void settingsGoOntoTheItemAndBackIntoThePlacedGate() {
        BlockPos gate = line(70);
        FlowGateBlockEntity entity = (FlowGateBlockEntity) level.getBlockEntity(gate);
        // Configured directly, without the screen, to SWITCH with low 7 and high 70.
        entity.configure(7, 70, FlowGateController.Response.SWITCH);
        // collectComponents yields the data the block entity puts on an item; its flowSettings
        // entry must equal a record of the same three values.
        FlowSettings kept = entity.collectComponents().get(DraconicNext.content().flowSettings.get());
        assertEquals(new FlowSettings(7, 70, FlowGateController.Response.SWITCH), kept);

        ItemStack item = new ItemStack(block("flux_gate").asItem());
        // The kept settings go on a fresh gate item, which is used on the top face of the floor
        // position, so the gate lands one block above it.
        item.set(DraconicNext.content().flowSettings.get(), kept);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        BlockPos floor = new BlockPos(X + 90, 99, 10);
        item.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // assertInstanceOf also fails on null, so a new gate must exist there and carry all three
        // values from the item.
        FlowGateBlockEntity placed = assertInstanceOf(FlowGateBlockEntity.class, level.getBlockEntity(floor.above()));
        assertNotNull(placed);
        assertEquals(7, placed.controller().low());
        assertEquals(70, placed.controller().high());
        assertEquals(FlowGateController.Response.SWITCH, placed.controller().response());
    }

    @Test
    void energyAndFluidAreOfferedOnlyWhereTheGatesTakeThem() {
        BlockPos flux = new BlockPos(X + 100, 100, 10);
        BlockPos fluid = new BlockPos(X + 104, 100, 10);
        level.setBlockAndUpdate(flux, block("flux_gate").defaultBlockState().setValue(FlowGateBlock.FACING, Direction.EAST));
        level.setBlockAndUpdate(fluid, block("fluid_gate").defaultBlockState().setValue(FlowGateBlock.FACING, Direction.EAST));
        // The flux gate takes energy at its back only; its front is the way out.
        assertEquals(0, DraconicNextFabric.ENERGY.find(level, flux, Direction.EAST).insert(100, true));
        // Sides other than back and front give no energy storage, and the flux gate exposes no
        // fluid storage, checked here on its back.
        assertNull(DraconicNextFabric.ENERGY.find(level, flux, Direction.NORTH));
        assertNull(FluidStorage.SIDED.find(level, flux, Direction.WEST));
        // The fluid gate takes fluid at its back only, and no energy; with nothing in front it passes nothing on.
        Storage<FluidVariant> back = FluidStorage.SIDED.find(level, fluid, Direction.WEST);
        // The back storage must report that it accepts inserts; whether fluid actually passes
        // depends on what lies in front.
        assertTrue(back.supportsInsertion());
        assertNull(FluidStorage.SIDED.find(level, fluid, Direction.EAST));
        // The fluid gate has no energy storage, even at its back.
        assertNull(DraconicNextFabric.ENERGY.find(level, fluid, Direction.WEST));
        // The outer transaction closes without a commit, so it is aborted. The insert of 81,000
        // droplets, one bucket in Fabric's units, returns 0 because nothing sits east of the gate.
        try (Transaction transaction = Transaction.openOuter()) {
            assertEquals(0, back.insert(FluidVariant.of(Fluids.WATER), 81_000, transaction));
        }
    }
}

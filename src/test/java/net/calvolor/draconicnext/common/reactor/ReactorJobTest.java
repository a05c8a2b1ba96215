/*
 * Builds and runs reactors through the player's own placement and menus on the shared test server,
 * each test in a 13-block cube cleared around its own core. place() turns the player so each
 * component faces the right way, then uses the item on the block below. insert() and the chaos
 * pulls go through Fabric sided item storage in committed transactions, and open() right-clicks a
 * component to get its ReactorMenu. The phase is always read from the controller's snapshot. The
 * tests follow a reactor from COLD through WARMING_UP, RUNNING and STOPPING to COOLING, check that
 * the structure needs four stabilizers facing the core, and check when fuel and chaos can move.
 * They also check what breaking a stabilizer does when cold and when warm, and that the core item
 * keeps its fuel. No setup or teardown runs, so each test clears its cube before and after.
 */
package net.calvolor.draconicnext.common.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The reactor as a player builds, fuels, charges, runs and stops it. */
class ReactorJobTest {
    /**
     * Base X; the tests use offsets 10, 40, 70, 100, 130 and 160, all at Y = 100.
     */
    private static final int X = 500_000;

    private static ServerLevel level() {
        return TestServer.get().overworld();
    }

    private static Item item(String name) {
        return DraconicNext.content().items.get(name).get();
    }

    /** The player places the named block item at pos, looking the given way (components face where the player looks). */
    private static void place(String name, BlockPos pos, Direction look) {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        // Yaw 0 looks south, 90 west, 180 north and -90 east; the default also covers UP and DOWN,
        // where only the pitch below matters.
        player.setYRot(switch (look) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            default -> -90;
        });
        // A pitch of -90 looks straight up and 90 straight down.
        player.setXRot(look == Direction.UP ? -90 : look == Direction.DOWN ? 90 : 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(name)));
        // The stack is read back from the hand, so the item used is the one the player holds.
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Hitting the top face of the block below puts the new block at pos.
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false)));
        assertTrue(level().getBlockState(pos).is(DraconicNext.content().blocks.get(name).get()), name + " placed");
    }

    /** Four stabilizers around the Y axis and an injector above, all at distance 4, facing the core; the core last. */
    private static ReactorCoreBlockEntity build(BlockPos core) {
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            // side.getOpposite() turns each stabilizer back toward the core 4 blocks away.
            place("reactor_stabilizer", core.relative(side, 4), side.getOpposite());
        }
        place("reactor_injector", core.above(4), Direction.DOWN);
        place("reactor_core", core, Direction.NORTH);
        return (ReactorCoreBlockEntity) level().getBlockEntity(core);
    }

    private static void clear(BlockPos core) {
        // The cube spans 6 blocks each way, covering components at distance 4 and the blocks
        // placed behind them at distance 5.
        for (BlockPos pos : BlockPos.betweenClosed(core.offset(-6, -6, -6), core.offset(6, 6, 6))) {
            // Flag 2 sends the change to clients, and 16 skips shape updates of the neighbours.
            level().setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 16);
        }
    }

    private static long insert(BlockPos port, Direction side, Item fuel, int count) {
        Storage<ItemVariant> storage = ItemStorage.SIDED.find(level(), port, side);
        assertNotNull(storage, "item port");
        // The insert counts only once the outer transaction is committed; closing it without a
        // commit would undo the move.
        try (Transaction transaction = Transaction.openOuter()) {
            long moved = storage.insert(ItemVariant.of(fuel), count, transaction);
            transaction.commit();
            return moved;
        }
    }

    private static ReactorMenu open(BlockPos component) {
        ServerPlayer player = TestServer.player();
        // Closes any earlier menu so containerMenu reflects only this click.
        player.closeContainer();
        // Stands 2 blocks south of the component, within reach.
        player.teleportTo(component.getX() + 0.5, component.getY(), component.getZ() + 2.5);
        level().getBlockState(component).useWithoutItem(level(), player,
                new BlockHitResult(Vec3.atCenterOf(component), Direction.UP, component, false));
        return assertInstanceOf(ReactorMenu.class, player.containerMenu);
    }

    private static ReactorPhase phase(ReactorCoreBlockEntity core) {
        return core.controller().snapshot().phase();
    }

    @Test
    void builtFuelledChargedRunAndShutDown() {
        BlockPos core = new BlockPos(X + 10, 100, 10);
        clear(core);
        ReactorCoreBlockEntity reactor = build(core);
        assertTrue(reactor.structureValid());
        assertEquals(ReactorPhase.COLD, phase(reactor));
        assertEquals(Direction.Axis.Y, reactor.stabilizerAxis());
        // Energy for the field behind the injector, a receiver behind the east stabilizer.
        place("creative_rf_source", core.above(5), Direction.NORTH);
        place("energy_infuser", core.relative(Direction.EAST, 5), Direction.NORTH);

        BlockPos east = core.relative(Direction.EAST, 4);
        // East is the stabilizer's back face, where the item port takes fuel.
        assertEquals(1, insert(east, Direction.EAST, item("draconic_block"), 1));
        TestServer.tick(1);
        // One draconic block gives 1296 fuel: with 144 per ingot, as the screen test shows with 10
        // ingots making 1440, that is nine ingots.
        assertEquals(1296, reactor.controller().snapshot().fuel(), 1e-9);

        ReactorMenu menu = open(east);
        assertTrue(menu.clickMenuButton(TestServer.player(), ReactorMenu.CHARGE));
        assertEquals(ReactorPhase.WARMING_UP, phase(reactor));
        // Ticks at most 1200 times, stopping as soon as the controller allows activation.
        for (int i = 0; i < 1200 && !reactor.controller().canActivate(); i++) TestServer.tick(1);
        assertTrue(reactor.controller().snapshot().temperature() >= 2000);
        assertTrue(menu.clickMenuButton(TestServer.player(), ReactorMenu.ACTIVATE));
        assertEquals(ReactorPhase.RUNNING, phase(reactor));

        TestServer.tick(200);
        ReactorState running = reactor.controller().snapshot();
        assertEquals(ReactorPhase.RUNNING, running.phase());
        assertTrue(running.chaos() > 0, "fuel burns into chaos");
        // The infuser behind the east stabilizer has received energy from the running reactor.
        long received = DraconicNextFabric.ENERGY.find(level(), core.relative(Direction.EAST, 5), Direction.WEST).amount();
        assertTrue(received > 0, "the stabilizer pushes the reservoir out of its back");

        // The comparator reads the signal picked on the screen.
        assertTrue(menu.clickMenuButton(TestServer.player(), ReactorMenu.SIGNAL + ReactorSignal.CONTAINMENT.ordinal()));
        TestServer.tick(1);
        // The analog output read from the west matches the controller's own value for the chosen
        // signal.
        int power = level().getBlockState(east).getAnalogOutputSignal(level(), east, Direction.WEST);
        assertEquals(reactor.controller().signal(ReactorSignal.CONTAINMENT), power);
        assertTrue(power > 0);

        assertTrue(menu.clickMenuButton(TestServer.player(), ReactorMenu.SHUTDOWN));
        assertEquals(ReactorPhase.STOPPING, phase(reactor));
        // Waits at most 400 ticks for the phase to leave STOPPING.
        for (int i = 0; i < 400 && phase(reactor) == ReactorPhase.STOPPING; i++) TestServer.tick(1);
        assertEquals(ReactorPhase.COOLING, phase(reactor));
        TestServer.player().teleportTo(core.getX() + 0.5, core.getY(), core.getZ() + 40.5); // the warm core blows when cleared
        clear(core);
    }

    @Test
    void structureNeedsAllFourStabilizersFacingTheCore() {
        BlockPos core = new BlockPos(X + 40, 100, 10);
        clear(core);
        place("reactor_core", core, Direction.NORTH);
        ReactorCoreBlockEntity reactor = (ReactorCoreBlockEntity) level().getBlockEntity(core);
        place("reactor_stabilizer", core.relative(Direction.NORTH, 4), Direction.SOUTH);
        place("reactor_stabilizer", core.relative(Direction.SOUTH, 4), Direction.NORTH);
        place("reactor_stabilizer", core.relative(Direction.WEST, 4), Direction.EAST);
        // Facing away from the core: it doesn't count.
        place("reactor_stabilizer", core.relative(Direction.EAST, 4), Direction.EAST);
        assertFalse(reactor.structureValid());
        // With fuel in place, a refused CHARGE is due to the structure alone.
        reactor.controller().setFuel(1296, 0);
        assertFalse(open(core).clickMenuButton(TestServer.player(), ReactorMenu.CHARGE));

        level().removeBlock(core.relative(Direction.EAST, 4), false);
        // Replacing the east stabilizer with one facing west, toward the core.
        place("reactor_stabilizer", core.relative(Direction.EAST, 4), Direction.WEST);
        assertTrue(reactor.structureValid(), "the last stabilizer placed forms the structure");
        // CHARGE now works from any stabilizer's menu, here the north one.
        assertTrue(open(core.relative(Direction.NORTH, 4)).clickMenuButton(TestServer.player(), ReactorMenu.CHARGE));
        clear(core);
    }

    @Test
    void screenTakesFuelOnlyWhileColdAndPortsGiveChaos() {
        BlockPos core = new BlockPos(X + 70, 100, 10);
        clear(core);
        ReactorCoreBlockEntity reactor = build(core);
        ReactorMenu menu = open(core.relative(Direction.NORTH, 4));
        menu.setCarried(new ItemStack(item("draconic_ingot"), 10));
        // The carried stack is dropped into menu slot 36; all 10 ingots go in, at 144 fuel each.
        menu.clicked(36, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, TestServer.player());
        assertEquals(1440, reactor.controller().snapshot().fuel(), 1e-9);
        assertTrue(menu.getCarried().isEmpty());

        ReactorState cold = reactor.controller().snapshot();
        // Forced to STOPPING with no fuel, 288 chaos and temperature 3000.
        reactor.controller().restore(with(cold, ReactorPhase.STOPPING, 0, 288, 3000));
        menu.setCarried(new ItemStack(item("draconic_ingot"), 1));
        menu.clicked(36, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, TestServer.player());
        // Fuel stays at 0 and the single ingot stays carried.
        assertEquals(0, reactor.controller().snapshot().fuel(), 1e-9, "no fuel through the screen while hot");
        assertEquals(1, menu.getCarried().getCount());

        // A hopper below a stabilizer pulls the chaos out as fragments, even while the reactor stops, but an online
        // reactor keeps its last chaos.
        Storage<ItemVariant> port = ItemStorage.SIDED.find(level(), core.relative(Direction.NORTH, 4), Direction.DOWN);
        // Two pulls of one medium fragment each; they take chaos from 288 down to 144.
        for (int pull = 0; pull < 2; pull++) {
            try (Transaction transaction = Transaction.openOuter()) {
                port.extract(ItemVariant.of(item("chaos_fragment_medium")), 1, transaction);
                transaction.commit();
            }
        }
        TestServer.tick(1);
        assertEquals(144, reactor.controller().snapshot().chaos(), 1e-9);
        // Back to COLD at temperature 20 before the cube is cleared.
        reactor.controller().restore(with(reactor.controller().snapshot(), ReactorPhase.COLD, 0, 0, 20));
        clear(core);
    }

    @Test
    void losingAStabilizerHotBlowsTheCoreColdOnlyUnforms() {
        BlockPos cold = new BlockPos(X + 100, 100, 10);
        clear(cold);
        ReactorCoreBlockEntity reactor = build(cold);
        // Cold, losing a stabilizer only sets the phase to INVALID and leaves the core block
        // standing.
        level().destroyBlock(cold.relative(Direction.NORTH, 4), false);
        assertEquals(ReactorPhase.INVALID, phase(reactor));
        assertTrue(level().getBlockState(cold).is(DraconicNext.content().reactor.core.get()));
        clear(cold);

        BlockPos hot = new BlockPos(X + 130, 100, 10);
        clear(hot);
        ReactorCoreBlockEntity warm = build(hot);
        // Made warm at 1000 in COOLING with fuel; breaking a stabilizer then removes the core
        // block and its block entity.
        warm.controller().restore(with(warm.controller().snapshot(), ReactorPhase.COOLING, 1296, 0, 1000));
        level().destroyBlock(hot.relative(Direction.NORTH, 4), false);
        assertFalse(level().getBlockState(hot).is(DraconicNext.content().reactor.core.get()), "minor explosion");
        assertTrue(warm.isRemoved());
        clear(hot);
    }

    @Test
    void coreItemKeepsItsFuel() {
        BlockPos core = new BlockPos(X + 160, 100, 10);
        clear(core);
        place("reactor_core", core, Direction.NORTH);
        ReactorCoreBlockEntity reactor = (ReactorCoreBlockEntity) level().getBlockEntity(core);
        // 500 fuel and 144 chaos, read back after the core is placed again.
        reactor.controller().setFuel(500, 144);
        ItemStack drop = new ItemStack(item("reactor_core"));
        // The block entity's components are copied onto a fresh core item before the block is
        // removed.
        drop.applyComponents(reactor.collectComponents());
        level().removeBlock(core, false);

        ServerPlayer player = TestServer.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
        // Placing that item again must restore the same fuel and chaos into the new block entity.
        drop.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(core), Direction.UP, core.below(), false)));
        ReactorState placed = ((ReactorCoreBlockEntity) level().getBlockEntity(core)).controller().snapshot();
        assertEquals(500, placed.fuel(), 1e-9);
        assertEquals(144, placed.chaos(), 1e-9);
        clear(core);
    }

    /**
     * Copies schema, structure flag, fail-safe and drive from the given state, sets the given
     * phase, fuel, chaos and temperature, and fills the other fields with fixed values.
     */
    private static ReactorState with(ReactorState state, ReactorPhase phase, double fuel, double chaos, double temperature) {
        return new ReactorState(state.schema(), phase, state.structureValid(), state.failSafe(), fuel, chaos, temperature,
                0, state.drive(), 0, 0, 5000, 0, 1000);
    }
}

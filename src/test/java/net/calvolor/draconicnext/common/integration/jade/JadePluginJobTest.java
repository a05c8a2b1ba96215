/*
 * Tests the Jade plugin through StandinJade on the test server's overworld. Each test places a
 * machine block at an x near 800000, sometimes charges it or sets its item, then calls look and
 * compares the keys of the tooltip lines, in order, and the energy bar views. Charging goes
 * through the energy lookup that the Fabric start registers, so the tests also check that the
 * block exposes that endpoint.
 */
package net.calvolor.draconicnext.common.integration.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import snownee.jade.api.ITooltip;
import snownee.jade.api.view.EnergyView;
import snownee.jade.standin.StandinJade;

/** Jade: the machines' tooltips (stored energy, state, progress), the energy bar, the hidden core part. */
class JadePluginJobTest {
    /**
     * Every block goes at X plus 10, 20, 30 or 40, so the tests each use their own position.
     */
    private static final int X = 800000;
    private ServerLevel level;
    private StandinJade jade;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        jade = StandinJade.get();
        assertNotNull(jade, "the start hands the jade entrypoint to Jade");
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    private static List<String> keys(ITooltip tooltip) {
        // Each tooltip line is cast to MutableComponent and reduced to its key, so the assertions
        // compare keys and not rendered text.
        return tooltip.lines().stream().map(line -> ((MutableComponent) line).getKey()).toList();
    }

    /** Charges through the energy endpoint the Fabric start registers. */
    private void charge(BlockPos pos, long amount) {
        // The store is looked up for the DOWN side of the block.
        EnergyStore store = DraconicNextFabric.ENERGY.find(level, pos, Direction.DOWN);
        while (amount > 0) amount -= store.insert(amount, false);
    }

    @Test
    void aMachineShowsItsStoredEnergy() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(pos, block("energy_infuser").defaultBlockState());
        charge(pos, 12_345);
        EnergyStore energy = ((EnergyInfuserBlockEntity) level.getBlockEntity(pos)).energy();
        assertEquals(12_345, energy.amount());

        ITooltip tooltip = jade.look(level, pos);
        // With no item to charge, the infuser shows only the idle line.
        assertEquals(List.of("jade.draconicnext.idle"), keys(tooltip));
        assertEquals(1, tooltip.energy().size());
        EnergyView bar = tooltip.energy().getFirst();
        assertEquals(ToolTooltips.formatNumber(12_345), bar.current);
        // The bar's current value is the formatted amount and its maximum is the formatted
        // capacity with " FE" appended.
        assertEquals(ToolTooltips.formatNumber(energy.limits().capacity()) + " FE", bar.max);
        // The ratio is amount over capacity: for a capacity of 1,000,000, 12_345 gives 0.012345.
        assertEquals(12_345F / energy.limits().capacity(), bar.ratio, 1e-6);
    }

    @Test
    void aChargingInfuserShowsItsRateAndTheItemsCharge() {
        BlockPos pos = new BlockPos(X + 20, 100, 10);
        level.setBlockAndUpdate(pos, block("energy_infuser").defaultBlockState());
        EnergyInfuserBlockEntity infuser = (EnergyInfuserBlockEntity) level.getBlockEntity(pos);
        infuser.setItem(0, new ItemStack(DraconicNext.content().items.get("wyvern_capacitor").get()));
        // A million is charged into the infuser so it has energy for the capacitor placed in slot
        // 0.
        charge(pos, 1_000_000);
        // Two ticks let the infuser start charging before the tooltip is read.
        TestServer.tick(2);
        assertTrue(infuser.charging());

        List<String> keys = keys(jade.look(level, pos));
        assertEquals(List.of("jade.draconicnext.infuser.charging", "jade.draconicnext.infuser.item"), keys);
    }

    @Test
    void aPoweredGeneratorShowsPausedFirst() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        level.setBlockAndUpdate(pos, block("generator").defaultBlockState());
        // Unpowered, the generator shows an output line and then a heat line.
        assertEquals(List.of("jade.draconicnext.generator.output", "jade.draconicnext.generator.heat"),
                keys(jade.look(level, pos)));
        // A redstone block placed above powers the generator, and the paused line then comes
        // first; the air at 436 takes it away again.
        level.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals("jade.draconicnext.paused", keys(jade.look(level, pos)).getFirst());
        level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
    }

    @Test
    void theCorePartIsHiddenAndReactorPartsHaveNoEnergyBar() {
        // The core part is hidden by its registry key rather than by a block state.
        assertTrue(jade.common().blockOperations().hidden(
                BuiltInRegistries.BLOCK.getResourceKey(block("energy_core_part")).orElseThrow()));

        BlockPos pos = new BlockPos(X + 40, 100, 10);
        level.setBlockAndUpdate(pos, block("reactor_stabilizer").defaultBlockState());
        ITooltip tooltip = jade.look(level, pos);
        // The stabilizer has only its unlinked and signal lines and, at 448, no energy bar.
        assertEquals(List.of("jade.draconicnext.reactor.unlinked", "jade.draconicnext.reactor.signal"), keys(tooltip));
        assertTrue(tooltip.energy().isEmpty());
    }
}

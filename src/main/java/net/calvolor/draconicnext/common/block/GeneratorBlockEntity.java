/*
 * Runs a GeneratorController, which owns fuel, heat and the energy buffer, from one fuel slot.
 * Each server tick passes the redstone state to the controller and mirrors its output in the
 * ACTIVE block state. It then refuels from the slot when the controller asks and pushes energy to
 * neighbours within the controller's extract rate. A snapshot taken before the tick is compared
 * afterwards to decide whether to mark the entity dirty and resync clients. Saving writes the
 * snapshot's fields, and loading clamps them before restoring.
 */
package net.calvolor.draconicnext.common.block;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.GeneratorController;
import net.calvolor.draconicnext.api.machine.GeneratorState;
import net.calvolor.draconicnext.common.DraconicNext;

public final class GeneratorBlockEntity extends MachineInventory implements EnergyOwner {
    private final GeneratorController controller = DraconicNext.core().createGenerator();
    /**
     * Energy produced by the latest tick. A positive value drives the ACTIVE block state.
     */
    private long lastOutput;

    public GeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().generatorEntity.get(), pos, state, 1);
    }

    @Override
    public EnergyStore energy() {
        return controller.energy();
    }

    public int fuelProgress() {
        GeneratorState snapshot = controller.snapshot();
        // Progress in thousandths: 400 of 1600 ticks left gives 250. The long multiply avoids int
        // overflow, and a zero duration returns 0 rather than dividing.
        return snapshot.fuelDuration() == 0 ? 0 : (int) (snapshot.fuelRemaining() * 1000L / snapshot.fuelDuration());
    }

    public int heat() {
        return controller.heat();
    }

    public long lastOutput() {
        return lastOutput;
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        // The fuel test needs server fuel values, so on the client nothing is accepted.
        return level instanceof ServerLevel server && server.fuelValues().isFuel(stack);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GeneratorBlockEntity generator) {
        if (!(level instanceof ServerLevel server))
            return;
        GeneratorState before = generator.controller.snapshot();
        boolean powered = level.hasNeighborSignal(pos);
        generator.lastOutput = generator.controller.tick(powered);
        boolean active = generator.lastOutput > 0L;
        if (state.hasProperty(GeneratorBlock.ACTIVE) && state.getValue(GeneratorBlock.ACTIVE) != active) {
            state = state.setValue(GeneratorBlock.ACTIVE, active);
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
        if (generator.controller.needsFuel(powered)) {
            // A burn duration of 0 for an empty or non-fuel slot skips refuelling, so nothing is
            // consumed.
            int duration = server.fuelValues().burnDuration(generator.getItem(0));
            if (duration > 0) {
                ArrayList<ItemStack> remainders = new ArrayList<>();
                generator.consume(0, 1, remainders);
                generator.controller.refuel(duration);
                // Leftovers gathered by consume are dropped at the generator.
                remainders.forEach(remainder -> Block.popResource(level, pos, remainder));
            }
        }
        // Each push subtracts what the neighbour took. With a budget of 500 and a first neighbour
        // taking 300, the next neighbour is offered 200. The loop stops once the budget is spent
        // or the buffer is empty.
        long budget = generator.energy().limits().extract();
        for (Direction direction : Direction.values()) {
            if (budget <= 0L || generator.energy().amount() == 0L) break;
            budget -= DraconicNext.platform().pushEnergy(level, pos.relative(direction), direction.getOpposite(),
                    generator.energy(), budget);
        }
        if (!before.equals(generator.controller.snapshot())) {
            generator.setChanged();
            // Dirty marking happens on every change, but client updates are sent only on game
            // times divisible by 10.
            if (level.getGameTime() % 10L == 0L) level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        GeneratorState snapshot = controller.snapshot();
        output.putInt("generator_schema", snapshot.schema());
        output.putInt("fuel_remaining", snapshot.fuelRemaining());
        output.putInt("fuel_duration", snapshot.fuelDuration());
        output.putInt("heat", snapshot.heat());
        output.putLong("energy", snapshot.energy().amount());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        EnergyLimits limits = controller.energy().limits();
        int duration = Math.max(0, input.getIntOr("fuel_duration", 0));
        // Remaining fuel is clamped into 0 to the loaded duration.
        int remaining = Math.clamp(input.getIntOr("fuel_remaining", 0), 0, duration);
        // Heat is only read from schema-2 saves; older saves load with no heat.
        int heat = input.getIntOr("generator_schema", 1) == 2
                ? Math.clamp(input.getIntOr("heat", 0), 0, GeneratorController.MAX_HEAT)
                : 0;
        // Always restores as schema 2 with the controller's current limits, and the energy is
        // clamped to capacity.
        controller.restore(new GeneratorState(2, remaining, duration, heat,
                new EnergyState(Math.clamp(input.getLongOr("energy", 0L), 0L, limits.capacity()), limits)));
    }
}

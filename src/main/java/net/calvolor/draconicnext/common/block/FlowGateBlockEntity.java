/*
 * Holds a flow gate's FlowGateController, which limits how much passes through the gate. The
 * controller's limits are worked out from the game time and the strongest redstone signal next to
 * the gate. Callers first ask available for how much of a request may pass, then report the amount
 * actually moved with consume, both scaled by the given factor. The gate's target is the neighbour
 * in its FACING direction, and forward runs one action toward it while blocking re-entry. The low
 * and high bounds and the response are kept in saved data and in item data components, so they
 * survive both reloads and being broken and placed again.
 */
package net.calvolor.draconicnext.common.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.FlowSettings;

public final class FlowGateBlockEntity extends MachineInventory {
    /**
     * Each gate owns its own controller instance. Its low, high and response values are the only
     * settings saved and restored by this class.
     */
    private final FlowGateController controller = DraconicNext.core().createFlowGate();
    /**
     * Set only while forward runs an action, so a nested call to forward during that action
     * returns the empty value instead of recursing.
     */
    private boolean forwarding;

    public FlowGateBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().flowGateEntity.get(), pos, state, 0);
    }

    public FlowGateController controller() {
        return controller;
    }

    public boolean fluid() {
        // Assumes the state's block is a FlowGateBlock; the cast throws otherwise.
        return ((FlowGateBlock) getBlockState().getBlock()).fluid();
    }

    public Direction direction() {
        return getBlockState().getValue(FlowGateBlock.FACING);
    }

    public BlockPos target() {
        return worldPosition.relative(direction());
    }

    /**
     * The strongest redstone power arriving from any side is what limit and available receive, and
     * it is 0 before the entity has a level.
     */
    public int signal() {
        return level == null ? 0 : level.getBestNeighborSignal(worldPosition);
    }

    /**
     * Unlike signal and currentLimit, this and consume read level without a null check, so they
     * may only be called once the entity is in a level.
     */
    public long available(long request, int scale) {
        return controller.available(level.getGameTime(), signal(), request, scale);
    }

    public void consume(long amount, int scale) {
        controller.consume(level.getGameTime(), signal(), amount, scale);
    }

    public long currentLimit() {
        return level == null ? 0L : controller.limit(level.getGameTime(), signal());
    }

    /**
     * Returns empty without running the action when a forward is already in progress, when there
     * is no level, or when the target's chunk is not loaded. The finally block clears the flag
     * even if the action throws.
     */
    public <T> T forward(Supplier<T> action, T empty) {
        if (forwarding || level == null || !level.hasChunkAt(target())) {
            return empty;
        }
        forwarding = true;
        try {
            return action.get();
        } finally {
            forwarding = false;
        }
    }

    public boolean configure(long low, long high) {
        return configure(low, high, controller.response());
    }

    public boolean configure(long low, long high, FlowGateController.Response response) {
        // Negative bounds or a null response are rejected, leaving the controller unchanged; low
        // is not required to be at most high.
        if (low < 0L || high < 0L || response == null) {
            return false;
        }
        controller.configure(low, high, response);
        inventoryChanged();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("low_flow", controller.low());
        output.putLong("high_flow", controller.high());
        output.putString("response", controller.response().name());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as 0, and negative stored values are clamped to 0. A missing response
        // passes an empty string to FlowSettings.response, which picks the result.
        controller.configure(
                Math.max(0L, input.getLongOr("low_flow", 0L)),
                Math.max(0L, input.getLongOr("high_flow", 0L)),
                FlowSettings.response(input.getStringOr("response", ""))
        );
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Copying the settings into a FlowSettings component lets an item made from this gate
        // carry them, and applyImplicitComponents below writes them back into the controller.
        builder.set(
                DraconicNext.content().flowSettings.get(),
                new FlowSettings(
                        controller.low(),
                        controller.high(),
                        controller.response()
                )
        );
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        FlowSettings settings = components.get(DraconicNext.content().flowSettings.get());
        // With no FlowSettings component, the controller keeps its current values; values from the
        // component are applied without the negative clamping that loadAdditional does.
        if (settings != null) {
            controller.configure(settings.low(), settings.high(), settings.response());
        }
    }
}

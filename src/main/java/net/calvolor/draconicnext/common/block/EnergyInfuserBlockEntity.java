/*
 * Charges the item in its single slot from an internal energy buffer. Each server tick pushes
 * energy into the item at a rate set by spin, which the machine rules recompute from its previous
 * value and from whether any energy moved. charging, spin and the last moved amount are kept for
 * display. Saving is flagged on every transfer, and the heavier inventory update runs on state
 * transitions and every tenth tick while energy moves.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.machines.ReceiveOnlyEnergy;

public final class EnergyInfuserBlockEntity extends MachineInventory implements EnergyOwner, ClientEffectHooks.Holder {
    private static MachineRules rules() {
        return DraconicNext.core().machineRules();
    }

    private final EnergyStore energy = DraconicNext.core().createEnergyStore(new EnergyLimits(
            rules().infuserCapacity(), rules().infuserReceive(), rules().infuserCapacity()));
    /**
     * energy() hands out this wrapper rather than the raw store, while tick draws from the raw
     * store directly.
     */
    private final EnergyStore receiveOnly = new ReceiveOnlyEnergy(energy);
    private boolean charging;
    private int spin;
    private long lastRate;
    private Object clientEffects;

    public EnergyInfuserBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().infuserEntity.get(), pos, state, 1);
    }

    @Override public EnergyStore energy() { return receiveOnly; }
    public boolean charging() { return charging; }
    public int spin() { return spin; }
    public long lastRate() { return lastRate; }
    @Override public int getMaxStackSize() { return 1; }
    @Override public Object clientEffects() { return clientEffects; }
    @Override public void clientEffects(Object effects) { clientEffects = effects; }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Any item is accepted as long as the stack holds exactly one.
        return stack.getCount() == 1;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, EnergyInfuserBlockEntity owner) {
        if (level.isClientSide()) return;
        // The platform push is skipped entirely when the slot or the buffer is empty.
        long moved = owner.getItem(0).isEmpty() || owner.energy.amount() == 0L
                ? 0L
                : DraconicNext.platform().pushItemEnergy(
                        owner, 0, owner.energy, rules().infuserRate(owner.spin));
        int spin = rules().infuserSpin(owner.spin, moved > 0L);
        // Only a start or stop of charging, or spin crossing zero, counts as a change. Spin going
        // from 3 to 2 while charging does not.
        boolean changed = owner.charging != moved > 0L || owner.spin == 0 != (spin == 0);
        owner.charging = moved > 0L;
        owner.spin = spin;
        owner.lastRate = moved;
        if (moved > 0L) owner.setChanged();
        if (changed || moved > 0L && level.getGameTime() % 10 == 0L) owner.inventoryChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("energy_schema", 1);
        output.putLong("energy", energy.amount());
        output.putBoolean("charging", charging);
        output.putInt("spin", spin);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Saved energy is clamped to the current capacity. lastRate is not saved and starts at 0.
        energy.restore(new EnergyState(Math.clamp(input.getLongOr("energy", 0L), 0L, energy.limits().capacity()), energy.limits()));
        charging = input.getBooleanOr("charging", false);
        // Spin is clamped to the rules' maximum.
        spin = Math.clamp(input.getIntOr("spin", 0), 0, rules().infuserMaxSpin());
    }
}

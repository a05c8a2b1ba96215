/*
 * Exposes a flow gate as an EnergyStore that forwards to whatever store the ENERGY lookup finds at
 * the gate's target position, queried from the side opposite the gate's direction. Every operation
 * runs through gate.forward with a fallback value, and a missing target yields zero, empty limits
 * or a no-op. Energy enters only from the side opposite the gate's direction and is capped by the
 * gate's available budget. Only the amount the target accepts is consumed from that budget.
 * Extraction always returns zero and reconfiguration is refused.
 */
package net.calvolor.draconicnext.fabric;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class FabricGateEnergyStore implements EnergyStore {
    private final FlowGateBlockEntity gate;
    private final Direction side;

    FabricGateEnergyStore(FlowGateBlockEntity gate, Direction side) {
        this.gate = gate;
        this.side = side;
    }

    /**
     * The target is looked up again on every call, so a store placed or removed at the target
     * position is seen at once.
     */
    private EnergyStore target() {
        return DraconicNextFabric.ENERGY.find(gate.getLevel(), gate.target(),
                gate.direction().getOpposite());
    }

    @Override
    public long amount() {
        return gate.forward(() -> {
            var target = target();
            return target == null ? 0L : target.amount();
        }, 0L);
    }

    @Override
    public EnergyLimits limits() {
        return gate.forward(() -> {
            var target = target();
            // Capacity mirrors the target. The second figure is the gate's current allowance on
            // its input side and zero on every other side, matching where insert accepts energy.
            return target == null ? new EnergyLimits(0) : new EnergyLimits(target.limits().capacity(),
                side == gate.direction().getOpposite() ? gate.available(Long.MAX_VALUE, 1) : 0L, 0L);
        }, new EnergyLimits(0));
    }

    @Override
    public long insert(long amount, boolean simulate) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative energy request");
        }
        if (side != gate.direction().getOpposite()) {
            return 0L;
        }
        return gate.forward(() -> {
            var target = target();
            if (target == null) {
                return 0L;
            }
            // The gate caps the offer first: a request of 5000 against an allowance of 2000 offers
            // 2000 to the target, and only what the target takes is consumed below.
            long offered = gate.available(amount, 1);
            long accepted = target.insert(offered, simulate);
            if (accepted < 0 || accepted > offered) {
                throw new IllegalStateException("Invalid forwarded energy transfer");
            }
            if (!simulate) {
                gate.consume(accepted, 1);
                if (accepted > 0 && gate.getLevel().getBlockEntity(gate.target()) instanceof EnergyOwner owner) {
                    owner.setChanged();
                }
            }
            return accepted;
        }, 0L);
    }

    @Override
    public long extract(long amount, boolean simulate) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative energy request");
        }
        return 0L;
    }

    @Override
    public EnergyState snapshot() {
        return gate.forward(() -> {
            var target = target();
            return target == null ? new EnergyState(0, new EnergyLimits(0)) : target.snapshot();
        }, new EnergyState(0, new EnergyLimits(0)));
    }

    @Override
    public void restore(EnergyState state) {
        gate.forward(() -> {
            var target = target();
            if (target != null) {
                target.restore(state);
            }
            return false;
        }, false);
    }

    @Override
    public Runnable rollbackPoint() {
        // The returned rollback undoes both the target's energy and the gate budget, since a
        // forwarded insert changes both.
        return gate.forward(() -> {
            var target = target();
            Runnable point = target == null ? () -> {} : target.rollbackPoint();
            var budget = gate.controller().snapshotBudget();
            return () -> {
                point.run();
                gate.controller().restoreBudget(budget);
            };
        }, () -> {});
    }

    @Override
    public void configure(EnergyLimits limits) {
        throw new UnsupportedOperationException("Gate forwards target capacity");
    }
}

/*
 * Bridges the mod's energy to the Team Reborn energy API on Fabric. register installs sided
 * lookups for each endpoint type, the flow gate, the relay, the machines and the pylon, plus an
 * item lookup for every EnergyItem; some of these return null on sides that expose no energy. The
 * push, pull, pushItem and pullItem helpers move energy between an internal EnergyStore and an
 * external storage. Each one sizes the move with a simulated call, runs the external side in an
 * outer transaction, applies the internal side for real, and undoes the internal side if anything
 * throws before commit.
 */
package net.calvolor.draconicnext.fabric;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyEndpoints;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.item.EnergyItem;

import team.reborn.energy.api.EnergyStorage;

final class TeamRebornEnergyIntegration {
    private TeamRebornEnergyIntegration() {
    }

    private static <T extends BlockEntity & EnergyOwner> void registerEndpoint(
        EnergyEndpoints.Endpoint<T> endpoint
    ) {
        // The endpoint's store function is applied once to decide whether this side has energy,
        // and again inside the supplier on each access, so the adapter follows the store as it
        // changes.
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> endpoint.store().apply(owner, side) == null
                ? null
                : FabricEnergyAdapter.forBlock(
                    owner,
                    () -> endpoint.store().apply(owner, side)
                ),
            endpoint.type().get()
        );
    }

    static void register() {
        for (EnergyEndpoints.Endpoint<?> endpoint : EnergyEndpoints.ALL) {
            registerEndpoint(endpoint);
        }
        EnergyStorage.SIDED.registerForBlockEntity((gate, side) -> {
            // Gates carrying fluid expose nothing. Energy gates expose only the facing side and
            // its opposite.
            if (gate.fluid() || side != gate.direction() && side != gate.direction().getOpposite()) {
                return null;
            }
            return new FabricFluxGate(gate, side);
        }, DraconicNext.content().flowGateEntity.get());
        for (Supplier<Item> item : DraconicNext.content().items.values()) {
            // Only items that are EnergyItem instances when this runs get the item adapter.
            if (item.get() instanceof EnergyItem) {
                EnergyStorage.ITEM.registerForItems(
                    (stack, context) -> new FabricItemEnergyAdapter(context),
                    item.get()
                );
            }
        }
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> owner.externalEnergy(side) == null
                ? null
                : FabricEnergyAdapter.forBlock(owner, () -> owner.externalEnergy(side)),
            DraconicNext.content().relayEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> owner.acceptsEnergy(side)
                ? FabricEnergyAdapter.forBlock(owner, owner::energy)
                : null,
            DraconicNext.content().fusionInjectorEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> FabricEnergyAdapter.forBlock(owner, owner::energy),
            DraconicNext.content().generatorEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> FabricEnergyAdapter.forBlock(owner, owner::energy),
            DraconicNext.content().infuserEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> FabricEnergyAdapter.forBlock(owner, owner::inputEnergy),
            DraconicNext.content().grinderEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> FabricEnergyAdapter.forBlock(owner, owner::energy),
            DraconicNext.content().pylonEntity.get()
        );
        EnergyStorage.SIDED.registerForBlockEntity(
            (owner, side) -> FabricEnergyAdapter.forBlock(owner, owner::energy),
            DraconicNext.content().creativeEnergyEntity.get()
        );
    }

    static long push(Level level, BlockPos pos, Direction side, EnergyStore source, long limit) {
        EnergyStorage target = EnergyStorage.SIDED.find(level, pos, side);
        if (target == null) {
            return 0L;
        }
        // A simulated extraction sizes the offer. With a limit of 1000 and 400 stored, 400 is
        // offered; if the target accepts 250, exactly 250 is then extracted for real.
        long offered = source.extract(limit, true);
        if (offered == 0L) {
            return 0L;
        }
        // try-with-resources closes the transaction before finally runs. On any exception the
        // target's insertion is therefore aborted first, and the source is then reset to this
        // snapshot.
        var snapshot = source.snapshot();
        boolean committed = false;
        try (Transaction transaction = Transaction.openOuter()) {
            long accepted = target.insert(offered, transaction);
            // The real extraction must match what the target accepted; otherwise the transfer is
            // treated as inconsistent and fully undone.
            if (accepted < 0L || accepted > offered
                || source.extract(accepted, false) != accepted) {
                throw new IllegalStateException("Inconsistent native energy transfer");
            }
            transaction.commit();
            committed = true;
            return accepted;
        } finally {
            if (!committed) {
                source.restore(snapshot);
            }
        }
    }

    static long pull(Level level, BlockPos pos, Direction side, EnergyStore target, long limit) {
        EnergyStorage source = EnergyStorage.SIDED.find(level, pos, side);
        if (source == null) {
            return 0L;
        }
        // Mirror of push: the target's free room bounds the request, and a rollback point rather
        // than a snapshot restores the target if the import fails before commit.
        long wanted = target.insert(limit, true);
        if (wanted == 0L) {
            return 0L;
        }
        Runnable rollback = target.rollbackPoint();
        boolean committed = false;
        try (Transaction transaction = Transaction.openOuter()) {
            long extracted = source.extract(wanted, transaction);
            if (extracted < 0L || extracted > wanted
                || target.insert(extracted, false) != extracted) {
                throw new IllegalStateException("Inconsistent native energy import");
            }
            transaction.commit();
            committed = true;
            return extracted;
        } finally {
            if (!committed) {
                rollback.run();
            }
        }
    }

    static long pushItem(Container inventory, int slot, EnergyStore source, long limit) {
        // The slot is wrapped as a single-slot context, so the item lookup and any stack exchange
        // act directly on that inventory slot.
        var context = ContainerItemContext.ofSingleSlot(
            ContainerStorage.of(inventory, null).getSlot(slot)
        );
        EnergyStorage target = context.find(EnergyStorage.ITEM);
        if (target == null) {
            return 0L;
        }
        long offered = source.extract(limit, true);
        // As in push, the source is snapshotted so that a failed or inconsistent charge restores
        // it after the item change has been aborted.
        var snapshot = source.snapshot();
        boolean committed = false;
        try (Transaction transaction = Transaction.openOuter()) {
            long accepted = target.insert(offered, transaction);
            if (accepted < 0L || accepted > offered
                || source.extract(accepted, false) != accepted) {
                throw new IllegalStateException("Inconsistent item energy transfer");
            }
            transaction.commit();
            committed = true;
            return accepted;
        } finally {
            if (!committed) {
                source.restore(snapshot);
            }
        }
    }

    static boolean canExtractItem(ItemStack stack) {
        // A throwaway SimpleContainer lets the lookup inspect a bare stack without a real
        // inventory. The result is true only when an item storage is found and it reports
        // extraction support.
        var context = ContainerItemContext.ofSingleSlot(
            ContainerStorage.of(new SimpleContainer(stack), null).getSlot(0)
        );
        var storage = context.find(EnergyStorage.ITEM);
        return storage != null && storage.supportsExtraction();
    }

    static long pullItem(Container inventory, int slot, EnergyStore target, long limit) {
        var context = ContainerItemContext.ofSingleSlot(
            ContainerStorage.of(inventory, null).getSlot(slot)
        );
        EnergyStorage source = context.find(EnergyStorage.ITEM);
        if (source == null) {
            return 0L;
        }
        // Room in the target bounds the discharge. The target is restored from its snapshot if the
        // item returns more than asked or the real insertion comes up short.
        long wanted = target.insert(limit, true);
        var snapshot = target.snapshot();
        boolean committed = false;
        try (Transaction transaction = Transaction.openOuter()) {
            long extracted = source.extract(wanted, transaction);
            if (extracted < 0L || extracted > wanted
                || target.insert(extracted, false) != extracted) {
                throw new IllegalStateException("Inconsistent item discharge");
            }
            transaction.commit();
            committed = true;
            return extracted;
        } finally {
            if (!committed) {
                target.restore(snapshot);
            }
        }
    }
}

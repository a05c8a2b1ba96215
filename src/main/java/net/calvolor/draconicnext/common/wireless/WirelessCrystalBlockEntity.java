/*
 * Holds one wireless crystal's server state: a `WirelessCrystalController` created by the core,
 * with capacity and maximum transfer taken from the config for the block's tier. Each server tick
 * drops links to crystals that have vanished and lets the controller trade energy with loaded
 * linked crystals. It then pulls from or pushes to the due wireless receivers through the platform
 * energy API. Per-receiver and per-link flow levels are cached in arrays and saved. Those caches
 * reach clients through block updates, where `clientTick` turns them into particles. Loading
 * filters the saved links and receivers before restoring them into the controller.
 */
package net.calvolor.draconicnext.common.wireless;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.crystal.CrystalState;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessReceiver;
import net.calvolor.draconicnext.api.crystal.WirelessState;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.config.DEConfig;

/** Server owner for wireless crystal state and client-facing inspection data. */
public final class WirelessCrystalBlockEntity extends BlockEntity implements EnergyOwner, CrystalNode {
    // Flow levels are re-read every LEVEL_CHECK ticks; a changed charge alone is resent
    // to clients at most every CHARGE_SYNC ticks.
    private static final int LEVEL_CHECK = 4;
    private static final int CHARGE_SYNC = 20;
    private final WirelessCrystalController controller;
    /**
     * Collects the amounts moved to each linked crystal during a tick. `endTick` closes the tick,
     * and `levels` and `average` read the results back.
     */
    private final CrystalLinkFlows crystalFlows = new CrystalLinkFlows();
    /**
     * One flow level per receiver, in controller receiver order. These arrays are saved, synced,
     * and read by the client effects.
     */
    private int[] flows = new int[0];
    private int[] linkFlows = new int[0];
    /**
     * The -1 values make the first comparison differ from any real amount. `lastSyncTick` starting
     * at `-CHARGE_SYNC` lets a charge sync happen at tick 0, since 0 - (-20) = 20 ≥ 20.
     */
    private long lastSyncedAmount = -1L, lastObservedAmount = -1L, lastSyncTick = -CHARGE_SYNC;
    public final CrystalEffects effects;

    public WirelessCrystalBlockEntity(BlockPos position, BlockState state) {
        super(WirelessContent.get().entity.get(), position, state);
        // The cast assumes the state belongs to a `WirelessCrystalBlock`. Its tier selects the
        // capacity and transfer limits from `energyNet` settings.
        int tier = ((WirelessCrystalBlock) state.getBlock()).tier();
        DEConfig.EnergyNet settings = DraconicNext.config().energyNet();
        controller = DraconicNext.core().createWirelessCrystal(CrystalBlockEntity.grid(position), tier,
                settings.crystalCapacity(tier), settings.wirelessMaxTransfer(tier));
        // The effects are seeded with the packed block position.
        effects = new CrystalEffects(position.asLong());
    }

    public WirelessCrystalController controller() {
        return controller;
    }

    @Override
    public EnergyStore energy() {
        return controller.energy();
    }

    @Override
    public boolean acceptsEnergy(Direction side) {
        return false; // eNet neither inputs to nor outputs through crystal blocks.
    }

    @Override
    public void linksChanged() {
        // Marks the entity for saving. On the server it also sends a block update, which carries
        // the update tag to clients.
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Moves energy over crystal links first, then to or from the due receivers whose chunks are loaded.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WirelessCrystalBlockEntity owner) {
        WirelessCrystalController controller = owner.controller;
        boolean linksChanged = false;
        long tick = level.getGameTime();
        // Built once per tick and shared by both controller callbacks below, so each linked block
        // entity is looked up only once.
        Map<GridPosition, CrystalNode> loaded = new HashMap<>();
        for (GridPosition target : controller.links()) {
            BlockPos targetPos = CrystalBlockEntity.blockPos(target);
            // A crystal unloading with its chunk is not destruction; the persisted link waits
            // for it.
            if (!level.hasChunkAt(targetPos)) {
                continue;
            }
            // A loaded position that no longer holds a crystal node loses its link permanently.
            CrystalNode node = CrystalNode.of(level.getBlockEntity(targetPos));
            if (node == null) {
                controller.removeLink(target);
                linksChanged = true;
            } else {
                loaded.put(target, node);
            }
        }
        // The first callback gives the controller each loaded neighbour's controller, or null when
        // it is not loaded. The second records each transfer and marks the receiving crystal for
        // saving.
        controller.tick(target -> {
            CrystalNode node = loaded.get(target);
            return node == null ? null : node.controller();
        }, (target, amount) -> {
            owner.crystalFlows.record(target, amount);
            CrystalNode node = loaded.get(target);
            if (node != null) {
                node.setChanged();
            }
        });
        owner.crystalFlows.endTick(controller.links());
        EnergyStore energy = controller.energy();
        boolean input = controller.inputMode();
        // Index `i` is kept so that each share is computed against the receivers still waiting in
        // this tick.
        var due = controller.due(tick);
        for (int i = 0; i < due.size(); i++) {
            var receiver = due.get(i);
            BlockPos target = CrystalBlockEntity.blockPos(receiver.position());
            if (!level.hasChunkAt(target)) {
                // An unloaded receiver is only reported; it is never removed here.
                controller.reportUnloaded(receiver.position(), tick);
                continue;
            }
            BlockEntity device = level.getBlockEntity(target);
            if (device == null || CrystalNode.of(device) != null) {
                // Missing devices and other crystals are not valid receivers.
                if (controller.reportInvalid(receiver.position(), tick)) {
                    controller.removeReceiver(receiver.position());
                    linksChanged = true;
                }
                continue;
            }
            // Input mode pulls, so the pool is the free space; output mode pushes, so the pool is
            // the stored energy. With a capacity of 1000 and 300 stored, the input pool is 700 and
            // the output pool is 300.
            long pool = input ? energy.limits().capacity() - energy.amount() : energy.amount();
            // The remaining receiver count shrinks as `i` grows: with 3 due receivers, the first
            // share is computed against 3 and the last against 1.
            long offer = controller.share(pool, due.size() - i);
            var side = Direction.from3DDataValue(receiver.side());
            // The platform is not called when there is nothing to offer.
            long moved = offer <= 0L
                    ? 0L
                    : input ? DraconicNext.platform().pullEnergy(level, target, side, energy, offer)
                            : DraconicNext.platform().pushEnergy(level, target, side, energy, offer);
            // Transfers are reported even when nothing moved.
            controller.reportTransfer(receiver.position(), tick, moved);
        }
        if (linksChanged) {
            owner.linksChanged();
        }
        // Marks the entity for saving whenever the charge changed, independently of the client
        // sync below.
        if (owner.lastObservedAmount != energy.amount()) {
            owner.lastObservedAmount = energy.amount();
            owner.setChanged();
        }
        // Flow levels are only re-read every few ticks.
        boolean flowsChanged = false;
        // With `LEVEL_CHECK` at 4, the flow levels are recomputed on ticks 0, 4, 8, and so on.
        if (tick % LEVEL_CHECK == 0) {
            int[] current = owner.currentFlows();
            int[] links = owner.crystalFlows.levels(controller.links(), controller.linkRate());
            // The arrays are compared by content, so recomputing identical levels does not trigger
            // a sync.
            if (!java.util.Arrays.equals(current, owner.flows) || !java.util.Arrays.equals(links, owner.linkFlows)) {
                owner.flows = current;
                owner.linkFlows = links;
                flowsChanged = true;
            }
        }
        // Flow changes sync at once; a changed charge alone is resent on a timer.
        if (flowsChanged || (owner.lastSyncedAmount != energy.amount() && tick - owner.lastSyncTick >= CHARGE_SYNC)) {
            owner.lastSyncedAmount = energy.amount();
            owner.lastSyncTick = tick;
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    private int[] currentFlows() {
        var receivers = controller.receivers();
        int[] result = new int[receivers.size()];
        for (int i = 0; i < result.length; i++) {
            // One entry per receiver, in receiver order.
            result[i] = controller.flowLevel(receivers.get(i).position());
        }
        return result;
    }

    /** Measured average transfer to one linked crystal. */
    public long linkTransfer(GridPosition target) {
        return crystalFlows.average(target);
    }

    public int[] linkFlows() {
        return linkFlows;
    }

    public int[] receiverFlows() {
        return flows;
    }

    /** Plays client-side effects from the synced flow levels; visual particles never affect energy. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, WirelessCrystalBlockEntity owner) {
        owner.effects.tick(owner.linkFlows, owner.flows, level.getRandom());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        var snapshot = controller.wirelessSnapshot();
        output.putInt("schema", snapshot.schema());
        output.putLong("energy", snapshot.crystal().energy().amount());
        var links = snapshot.crystal().links();
        // Links are stored flat as three ints each, so links (1,2,3) and (4,5,6) become
        // [1,2,3,4,5,6].
        int[] positions = new int[links.size() * 3];
        for (int i = 0; i < links.size(); i++) {
            var p = links.get(i);
            positions[i * 3] = p.x();
            positions[i * 3 + 1] = p.y();
            positions[i * 3 + 2] = p.z();
        }
        output.putIntArray("links", positions);
        output.putBoolean("input_mode", snapshot.inputMode());
        var receivers = output.childrenList("receivers");
        for (var receiver : snapshot.receivers()) {
            var entry = receivers.addChild();
            entry.putInt("x", receiver.position().x());
            entry.putInt("y", receiver.position().y());
            entry.putInt("z", receiver.position().z());
            // Sides are saved by name and read back with `Direction.byName`.
            entry.putString("side", Direction.from3DDataValue(receiver.side()).getSerializedName());
        }
        // The flow caches are saved so they travel to clients in the update tag.
        output.putIntArray("flows", flows);
        output.putIntArray("link_flows", linkFlows);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        GridPosition self = controller.position();
        List<GridPosition> links = CrystalBlockEntity.decodeLinks(
                input.getIntArray("links").orElse(new int[0]), self, controller.maxLinks());
        List<WirelessReceiver> receivers = new ArrayList<>();
        List<GridPosition> seen = new ArrayList<>();
        for (ValueInput entry : input.childrenListOrEmpty("receivers")) {
            // An unrecognised side name gives null, and that entry is skipped.
            Direction side = Direction.byName(entry.getStringOr("side", ""));
            GridPosition target = new GridPosition(entry.getIntOr("x", 0), entry.getIntOr("y", 0), entry.getIntOr("z", 0));
            // An entry is skipped if it exceeds the receiver cap, is the crystal itself, is out of
            // reach, is already a crystal link, or repeats a position. The first occurrence of a
            // position wins.
            if (side == null || receivers.size() >= controller.maxReceivers() || target.equals(self)
                    || !self.within(target, controller.receiverReach()) || links.contains(target) || seen.contains(target)) {
                continue;
            }
            seen.add(target);
            receivers.add(new WirelessReceiver(target, side.get3DDataValue()));
        }
        EnergyLimits limits = controller.energy().limits();
        // The saved charge is clamped to 0..capacity: 5000 saved with a capacity of 4000 restores
        // 4000, and a negative value restores 0.
        long amount = Math.max(0L, Math.min(input.getLongOr("energy", 0L), limits.capacity()));
        try {
            // A state the controller rejects with `IllegalArgumentException` is logged rather than
            // thrown, so loading continues.
            controller.restoreWireless(new WirelessState(2,
                    new CrystalState(2, self, controller.tier(),
                            new EnergyState(amount, limits), links),
                    receivers, input.getBooleanOr("input_mode", false)));
        } catch (IllegalArgumentException malformed) {
            LogUtils.getLogger().warn("Discarding unreadable wireless crystal data at {}: {}",
                    worldPosition, malformed.getMessage());
        }
        // Flow caches saved under an older schema are dropped.
        boolean current = input.getIntOr("schema", 1) >= 2;
        flows = current ? input.getIntArray("flows").orElse(new int[0]) : new int[0];
        linkFlows = current ? input.getIntArray("link_flows").orElse(new int[0]) : new int[0];
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data, including links, receivers, mode, and flow caches.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet built here carries `getUpdateTag`, and it is sent by the `sendBlockUpdated`
        // calls above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

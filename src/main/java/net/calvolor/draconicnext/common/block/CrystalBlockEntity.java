/*
 * Wraps a CrystalController in a block entity. The constructor picks a direct or relay controller
 * from the block, sizes its store from config and the link rate, and sets its role from the block
 * state. On each server tick, a direct crystal moves energy through its facing side. Every crystal
 * then gathers its loaded link targets, drops links whose block no longer holds a crystal, and
 * lets the controller move energy among them while per-link amounts are recorded for the flow
 * levels. Those levels and the charge go to clients in the full-save update tag, and the client
 * tick feeds the levels to CrystalEffects.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.CrystalState;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.wireless.CrystalEffects;
import net.calvolor.draconicnext.common.wireless.CrystalLinkFlows;
import net.calvolor.draconicnext.common.wireless.CrystalNode;

/**
 * Adapts {@link CrystalController} to a loaded block. A direct crystal pushes to or pulls from
 * the machine behind its facing side, and every crystal hands its loaded link targets to the
 * controller, which moves energy among them.
 */
public final class CrystalBlockEntity extends BlockEntity implements EnergyOwner, CrystalNode {
    /** Ticks between flow level checks. */
    static final int LEVEL_CHECK = 4;
    /** Minimum ticks between charge syncs to clients. */
    static final int CHARGE_SYNC = 20;
    /**
     * Shared empty array, meaning "no measured levels"; also the second argument to the client
     * effects.
     */
    private static final int[] NO_FLOWS = new int[0];

    /**
     * Owns the energy store, links and position; every EnergyStore this class hands out delegates
     * to it.
     */
    private final CrystalController controller;
    /**
     * Collects the amount moved over each link during the controller tick; averaged for
     * linkTransfer and turned into levels in syncFlows.
     */
    private final CrystalLinkFlows linkFlows = new CrystalLinkFlows();
    /**
     * One level per link, in the order of controller.links(). It is always replaced, never written
     * in place, so Arrays.equals against a new array detects change.
     */
    private int[] flows = NO_FLOWS;
    /**
     * Starts at -1 so the first charge comparison differs from any non-negative amount.
     */
    private long lastSyncedAmount = -1;
    /**
     * Last amount seen in tick; setChanged is only called when the charge moves off this value.
     */
    private long lastObservedAmount = -1;
    /**
     * Starts at -CHARGE_SYNC so that at game time 0 the gap is already 20 ticks and a charge sync
     * can go out at once.
     */
    private long lastSyncTick = -CHARGE_SYNC;
    /**
     * Set when newly measured levels differ, cleared when the update is sent.
     */
    private boolean flowsChanged;

    public final CrystalEffects effects;

    public CrystalBlockEntity(BlockPos position, BlockState state) {
        super(DraconicNext.content().relayEntity.get(), position, state);
        // The cast requires the state to belong to a CrystalRelayBlock; any other block throws
        // ClassCastException here.
        CrystalRelayBlock block = (CrystalRelayBlock) state.getBlock();
        controller = block.direct()
                ? DraconicNext.core().createDirectCrystal(grid(position), block.tier())
                : DraconicNext.core().createRelay(grid(position), block.tier());
        // Capacity comes from config; receive and extract follow the link rate.
        long rate = controller.linkRate();
        // Receive and extract are both set to the link rate, so internal throughput per call
        // matches one link.
        controller.energy().configure(new EnergyLimits(DraconicNext.config().energyNet().crystalCapacity(block.tier()), rate, rate));
        // Set here so the role is right before the first tick, which refreshes it again.
        controller.setRole(role(state));
        effects = new CrystalEffects(position.asLong());
    }

    @Override public CrystalController controller() { return controller; }

    @Override public EnergyStore energy() { return controller.energy(); }
    /**
     * Read from the current block state each call rather than cached.
     */
    public boolean direct() { return ((CrystalRelayBlock) getBlockState().getBlock()).direct(); }

    /** Per-link flow levels, refreshed every {@link #LEVEL_CHECK} ticks. */
    public int[] flows() { return flows; }

    /** Average recent transfer over one link. */
    public long linkTransfer(GridPosition target) { return linkFlows.average(target); }

    static CrystalController.Role role(BlockState state) {
        // A direct crystal in output mode feeds a machine, so it is a SINK for the network; in
        // input mode it is a SOURCE. A wireless crystal, or a state of any other block, is a
        // RELAY.
        if (state.getBlock() instanceof CrystalRelayBlock block && block.direct()) {
            return state.getValue(CrystalRelayBlock.OUTPUT)
                    ? CrystalController.Role.SINK : CrystalController.Role.SOURCE;
        }
        return CrystalController.Role.RELAY;
    }

    /** The single face a direct crystal exposes to machines; fixed input or output by its mode. */
    public EnergyStore externalEnergy(Direction side) {
        // A wireless crystal exposes its whole store on every side.
        if (!((CrystalRelayBlock) getBlockState().getBlock()).direct()) return energy();
        // A direct crystal exposes energy only on its facing side; every other side gets null.
        if (side != getBlockState().getValue(CrystalRelayBlock.FACING)) return null;
        // The view reads OUTPUT on every call, so toggling the mode takes effect without
        // rebuilding it.
        return new EnergyStore() {
            {
                Objects.requireNonNull(CrystalBlockEntity.this);
            }
            private boolean output() { return getBlockState().getValue(CrystalRelayBlock.OUTPUT); }
            @Override public long amount() { return energy().amount(); }
            @Override public EnergyLimits limits() {
                EnergyLimits limits = energy().limits();
                // Masks one direction. With capacity C, receive R and extract E, output mode
                // reports (C, 0, E) and input mode reports (C, R, 0).
                return new EnergyLimits(limits.capacity(), output() ? 0 : limits.receive(), output() ? limits.extract() : 0);
            }
            @Override public long insert(long amount, boolean simulate) {
                // Negative amounts throw before the mode is checked, in both modes.
                if (amount < 0) throw new IllegalArgumentException("Negative energy request");
                return output() ? 0 : energy().insert(amount, simulate);
            }
            @Override public long extract(long amount, boolean simulate) {
                if (amount < 0) throw new IllegalArgumentException("Negative energy request");
                return output() ? energy().extract(amount, simulate) : 0;
            }
            // Snapshot, restore and rollback go to the unmasked internal store.
            @Override public EnergyState snapshot() { return energy().snapshot(); }
            @Override public void restore(EnergyState state) { energy().restore(state); }
            @Override public Runnable rollbackPoint() { return energy().rollbackPoint(); }
            // Limits are set once, on the internal store, in the constructor.
            @Override public void configure(EnergyLimits limits) { throw new UnsupportedOperationException("Crystal port limits follow internal storage"); }
        };
    }

    public static GridPosition grid(BlockPos position) {
        return new GridPosition(position.getX(), position.getY(), position.getZ());
    }

    public static BlockPos blockPos(GridPosition position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CrystalBlockEntity self) {
        CrystalController network = self.controller;
        // Refreshed every tick because sneak-use can flip OUTPUT and change the role.
        network.setRole(role(state));
        if (((CrystalRelayBlock) state.getBlock()).direct()) {
            Direction facing = state.getValue(CrystalRelayBlock.FACING);
            // Machine-side transfer per tick is capped at the link rate.
            long pipe = network.linkRate();
            if (state.getValue(CrystalRelayBlock.OUTPUT)) {
                // Output mode pushes internal energy into the machine through the face opposite
                // FACING; input mode pulls from it.
                DraconicNext.platform().pushEnergy(level, pos.relative(facing), facing.getOpposite(), self.energy(), pipe);
            } else {
                DraconicNext.platform().pullEnergy(level, pos.relative(facing), facing.getOpposite(), self.energy(), pipe);
            }
        }

        boolean changed = false;
        // Holds only links whose chunk is loaded and whose block is a crystal node; the controller
        // tick sees just these.
        Map<GridPosition, CrystalNode> loaded = new HashMap<>();
        for (GridPosition target : network.links()) {
            BlockPos block = blockPos(target);
            // A target in an unloaded chunk is skipped but kept, so the link survives until the
            // chunk loads.
            if (!level.hasChunkAt(block)) continue;
            // A loaded chunk without a crystal node removes the link and flags a change.
            CrystalNode node = CrystalNode.of(level.getBlockEntity(block));
            if (node != null) loaded.put(target, node);
            else { network.removeLink(target); changed = true; } // no crystal there any more
        }

        // The first lambda gives the controller a target's controller, or null when the target was
        // not loaded this tick. The second records the amount moved and marks the target dirty so
        // its new charge is saved.
        network.tick(
                target -> { CrystalNode node = loaded.get(target); return node == null ? null : node.controller(); },
                (target, moved) -> {
                    self.linkFlows.record(target, moved);
                    CrystalNode node = loaded.get(target);
                    if (node != null) node.setChanged();
                });
        // Closes the tick's measurements for the current link list, which may have shrunk above.
        self.linkFlows.endTick(network.links());

        // Runs after the controller tick, so the resized flows and the update reflect removed
        // links.
        if (changed) self.linksChanged();
        // Only a change in charge marks the block for saving.
        if (self.lastObservedAmount != network.energy().amount()) { self.lastObservedAmount = network.energy().amount(); self.setChanged(); }
        self.syncFlows(level, pos, state);
    }

    /** Syncs flow level changes at once and charge changes at most every {@link #CHARGE_SYNC} ticks. */
    private void syncFlows(Level level, BlockPos pos, BlockState state) {
        long gameTick = level.getGameTime();
        // Levels are recomputed only on game ticks divisible by LEVEL_CHECK, at most once per 4
        // ticks.
        if (gameTick % LEVEL_CHECK == 0) {
            int[] current = linkFlows.levels(controller.links(), controller.linkRate());
            if (!Arrays.equals(current, this.flows)) { this.flows = current; flowsChanged = true; }
        }
        long amount = controller.energy().amount();
        // Example: synced at tick 100 and the charge changes at 105, so the charge is next sent at
        // tick 120 or later. A flow change sends at once and also resets this timer.
        boolean chargeDue = lastSyncedAmount != amount && gameTick - lastSyncTick >= CHARGE_SYNC;
        if (flowsChanged || chargeDue) {
            flowsChanged = false;
            lastSyncedAmount = amount;
            lastSyncTick = gameTick;
            // UPDATE_CLIENTS sends the block update, which carries getUpdatePacket's full tag to
            // clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Drives client-side effects from the synced flow levels. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CrystalBlockEntity self) {
        // Client side uses only the synced levels; nothing is measured here.
        self.effects.tick(self.flows, NO_FLOWS, level.getRandom());
    }

    @Override public void linksChanged() {
        setChanged();
        // Example: levels [2,0,1] and a fourth link added gives [2,0,1,0]; fewer links truncate.
        flows = Arrays.copyOf(flows, controller.links().size()); // keep per-slot alignment until measured
        // Skipped on the client and before the entity is in a level.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Links persist as flat triples on disk and on the wire. */
    static int[] encodeLinks(List<GridPosition> links) {
        // Link i occupies indices 3i, 3i+1 and 3i+2; two links take six ints.
        int[] positions = new int[links.size() * 3];
        for (int i = 0; i < links.size(); i++) {
            GridPosition p = links.get(i);
            positions[i * 3] = p.x();
            positions[i * 3 + 1] = p.y();
            positions[i * 3 + 2] = p.z();
        }
        return positions;
    }

    public static List<GridPosition> decodeLinks(int[] positions, GridPosition self, int limit) {
        List<GridPosition> links = new ArrayList<>();
        // Trailing one or two ints are ignored, and reading stops once limit links are kept.
        for (int i = 0; i + 2 < positions.length && links.size() < limit; i += 3) {
            GridPosition link = new GridPosition(positions[i], positions[i + 1], positions[i + 2]);
            // Drops the crystal's own position, targets outside 128 of it, and repeats. Example:
            // [1,2,3, 1,2,3, 9,9] keeps one link. Dropped entries do not count toward the limit.
            if (!link.equals(self) && self.within(link, 128) && !links.contains(link)) links.add(link);
        }
        return links;
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the schema, the amount, the links and the flows are written; limits are not.
        CrystalState snapshot = controller.snapshot();
        output.putInt("schema", snapshot.schema());
        output.putLong("energy", snapshot.energy().amount());
        output.putIntArray("links", encodeLinks(snapshot.links()));
        output.putIntArray("flows", flows); // visual continuity across reload
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Limits come from the current configuration, not from saved data. Only the
        // amount persists, absent = 0 and clamped into the capacity.
        EnergyLimits limits = controller.energy().limits();
        // Links are filtered against the current position and the controller's maxLinks.
        List<GridPosition> links = decodeLinks(input.getIntArray("links").orElse(new int[0]), controller.position(), controller.maxLinks());
        // Example: capacity 1000 turns a saved 1500 into 1000 and a saved -5 into 0.
        long amount = Math.max(0, Math.min(input.getLongOr("energy", 0), limits.capacity()));
        // The restored state is always tagged schema 2. Data the controller rejects is logged and
        // skipped instead of propagating.
        try { controller.restore(new CrystalState(2, controller.position(), controller.tier(), new EnergyState(amount, limits), links)); }
        catch (IllegalArgumentException malformed) { LogUtils.getLogger().warn("Discarding unreadable crystal data at {}: {}", worldPosition, malformed.getMessage()); }
        // Level arrays only come with the schema 2 format; without a schema key the value defaults
        // to 1 and they are cleared.
        this.flows = input.getIntArray("flows").orElse(NO_FLOWS);
        if (input.getIntOr("schema", 1) < 2) this.flows = NO_FLOWS; // flows from older schemas are discarded
    }

    /**
     * The update tag is the full save, so clients receive the links, the charge and the flow
     * levels.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

/*
 * Holds one dislocator and, while it is ready and unpowered, fills the surrounding frame with
 * portal blocks and sends entities that touch them through that dislocator. Inventory changes,
 * redstone changes and a periodic re-check all go through refresh, which calls ignite or
 * extinguish to make lit agree with armed. handleEntity queues touching entities, and serverTick
 * sends a limited number per tick while counting down per-UUID cooldown and arrival-grace timers.
 * The stored item's pair id is recorded through checkIn and removed from BoundLinkData when the
 * item changes or the block is removed.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.MachineInventory;
import net.calvolor.draconicnext.common.item.DislocatorItem;

public final class DislocatorReceptacleBlockEntity extends MachineInventory {

    /**
     * Caps how many portal blocks one extinguish call removes, so the flood fill stops even on a
     * very large connected region.
     */
    private static final int MAX_PORTAL_BLOCKS = 512;

    private boolean lit;
    private boolean powered;
    private Direction.Axis axis = Direction.Axis.X;

    /**
     * Offset from worldPosition, not an absolute position; null when ignite found no cell with
     * headroom. arrivalPos adds it back.
     */
    private BlockPos arrival;
    /**
     * Pair id last recorded by checkIn, kept so a stale registration can be removed when the item
     * changes or the block goes away.
     */
    private String registeredLink;

    /**
     * Insertion order keeps touch order, and the set ignores repeat handleEntity calls for an
     * entity that is already waiting.
     */
    private final Set<Entity> queue = new LinkedHashSet<>();
    /**
     * UUID to remaining ticks before a sent entity may be queued again; arrivals holds the same
     * kind of counter for entities that just arrived here.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();
    private final Map<UUID, Integer> arrivals = new HashMap<>();

    public DislocatorReceptacleBlockEntity(BlockPos pos, BlockState state) {
        super(TransportContent.get().receptacleEntity.get(), pos, state, 1);
    }

    private static TransportRules rules() {
        return DraconicNext.core().transportRules();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return stack.getItem() instanceof DislocatorItem;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    public boolean active() {
        return lit;
    }

    public Direction.Axis axis() {
        return axis;
    }

    @Override
    public void inventoryChanged() {
        super.inventoryChanged();
        if (!(level instanceof ServerLevel server)) return;

        var id = BoundDislocatorItem.pairId(getItem(0));
        // The old registration is dropped only when the id changed; for the same id, checkIn below
        // records it again.
        if (registeredLink != null && !registeredLink.equals(id)) {
            BoundLinkData.get(server.getServer()).remove(registeredLink);
        }
        registeredLink = null;
        // registeredLink is reset first, so it becomes non-null again only if the new item has a
        // pair id.
        checkIn();

        // Changing the stored dislocator closes any open portal before re-checking.
        if (lit) extinguish();
        refresh();
    }

    private void checkIn() {
        if (!(level instanceof ServerLevel server)) return;
        var id = BoundDislocatorItem.pairId(getItem(0));
        if (id != null) {
            BoundDislocatorItem.storedAt(server, worldPosition, getItem(0));
            registeredLink = id;
            setChanged();
        }
    }

    private boolean armed() {
        var stack = getItem(0);
        return level instanceof ServerLevel server
                && stack.getItem() instanceof DislocatorItem dislocator
                && dislocator.portalReady(stack, server, worldPosition);
    }

    private void refresh() {
        // A redstone signal keeps the portal shut even when the dislocator is ready.
        boolean wanted = !powered && armed();
        if (wanted && !lit) ignite();
        else if (!wanted && lit) extinguish();
    }

    public void redstone(boolean powered) {
        // An unchanged signal returns early, so repeated neighbour updates do not re-scan the
        // frame.
        if (powered == this.powered) return;
        this.powered = powered;
        setChanged();
        refresh();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DislocatorReceptacleBlockEntity receptacle) {
        receptacle.serverTick();
    }

    private void serverTick() {
        var timing = rules().portalTiming();

        int sent = 0;
        Iterator<Entity> pending = queue.iterator();
        // At most travellersPerTick entities leave per tick, and the rest wait. Each entry is
        // removed before the checks, so removed entities are dropped without counting.
        while (pending.hasNext() && sent < timing.travellersPerTick()) {
            var entity = pending.next();
            pending.remove();
            if (entity.isRemoved()) continue;
            // If the portal closed or the dislocator stopped being ready, everyone waiting is
            // discarded and refresh brings lit back in line with armed.
            if (!lit || !armed()) {
                queue.clear();
                refresh();
                break;
            }
            send(entity);
            sent++;
        }

        // An entry stored as 3 reads 2 after this tick and is dropped on the third decrement,
        // after which the entity can be queued again.
        cooldowns.replaceAll((id, ticks) -> ticks - 1);
        cooldowns.values().removeIf(ticks -> ticks <= 0);
        arrivals.replaceAll((id, ticks) -> ticks - 1);
        arrivals.values().removeIf(ticks -> ticks <= 0);

        // Periodically re-reads redstone and re-registers the link; the position hash
        // staggers receptacles across ticks.
        long time = level.getGameTime() + Math.floorMod(worldPosition.hashCode(), timing.ignitionRetry());
        if (time % timing.ignitionRetry() == 0) {
            // Reads the neighbour signal directly, so powered matches the world even without a
            // redstone call.
            powered = level.hasNeighborSignal(worldPosition);
            refresh();
        }
        // Uses the same staggered time, so the link is recorded again every linkRefresh ticks.
        if (registeredLink != null && time % timing.linkRefresh() == 0) checkIn();
    }

    private void send(Entity entity) {
        var stack = getItem(0);
        if (!(stack.getItem() instanceof DislocatorItem dislocator)) return;

        // The whole mount stack is moved together, and every rider gets a cooldown before
        // dislocate runs, whatever the outcome.
        Entity root = entity.getRootVehicle();
        int cooldown = rules().portalTiming().reentryCooldown();
        root.getPassengersAndSelf().forEach(passenger -> cooldowns.put(passenger.getUUID(), cooldown));
        var moved = dislocator.dislocate(
                stack, null, root, null, TransportRules.Use.PORTAL, true);
        // A null result means no destination; only a player who touched the portal gets the
        // action-bar message.
        if (moved == null && entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable("message.draconicnext.portal_no_destination"), true);
        }
        setChanged();
    }

    /** Queues an entity touching the portal unless it has just arrived or is cooling down; arrivals get their grace renewed. */
    public void handleEntity(Entity entity) {
        if (!(level == null || level.isClientSide()) && lit) {
            UUID id = entity.getUUID();
            // An entity standing in the portal after arriving keeps renewing its grace, so it is
            // never queued until it steps out and the grace runs down.
            if (arrivals.containsKey(id)) {
                arrivals.put(id, rules().portalTiming().arrivalGrace());
            } else if (!cooldowns.containsKey(id)) {
                queue.add(entity);
            }
        }
    }

    /** Grants the arriving entity and its passengers a grace period against immediate re-entry. */
    public void entityArriving(Entity entity) {
        int grace = rules().portalTiming().arrivalGrace();
        entity.getRootVehicle().getPassengersAndSelf()
                .forEach(passenger -> arrivals.put(passenger.getUUID(), grace));
    }

    public BlockPos arrivalPos(String linkId) {
        // Gives the absolute arrival spot only while lit, with a stored offset, and only for the
        // link id of the item held now; otherwise null. linkId must not be null.
        return lit && arrival != null && linkId.equals(BoundDislocatorItem.pairId(getItem(0)))
                ? worldPosition.offset(arrival)
                : null;
    }

    private void ignite() {
        if (!(level instanceof ServerLevel server)) return;
        var frame = DraconicNext.content().blocks.get("infused_obsidian").get();
        var portal = TransportContent.get().portal.get();

        // Unloaded cells are blocked; air is open; frame blocks and receptacles form the frame.
        var scan = rules().scanPortal(
                new GridPosition(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ()),
                (x, y, z) -> {
                    var pos = new BlockPos(x, y, z);
                    if (!server.isLoaded(pos)) return TransportRules.Cell.BLOCKED;
                    var state = server.getBlockState(pos);
                    if (state.isAir()) return TransportRules.Cell.OPEN;
                    return state.is(frame) || state.getBlock() instanceof DislocatorReceptacleBlock
                            ? TransportRules.Cell.FRAME : TransportRules.Cell.BLOCKED;
                });
        // A null scan means no valid frame, so the receptacle stays unlit and nothing is placed.
        if (scan == null) return;
        this.axis = switch (scan.plane()) {
            case X -> Direction.Axis.X;
            case Y -> Direction.Axis.Y;
            case Z -> Direction.Axis.Z;
        };

        var state = portal.defaultBlockState().setValue(DislocatorPortalBlock.AXIS, axis);
        for (var cell : scan.cells()) {
            var pos = new BlockPos(cell.x(), cell.y(), cell.z());
            server.setBlock(pos, state, Block.UPDATE_CLIENTS);
            if (server.getBlockEntity(pos) instanceof DislocatorPortalBlockEntity portalEntity) {
                // The master position marks the block as this receptacle's, so extinguish removes
                // only its own blocks.
                portalEntity.setMaster(worldPosition);
            }
        }
        lit = true;

        // A cell qualifies as the arrival spot when the block above it is air or portal, which
        // leaves headroom.
        var spawn = rules().portalArrival(scan.cells(), cell -> {
            var above = server.getBlockState(new BlockPos(cell.x(), cell.y() + 1, cell.z()));
            return above.isAir() || above.is(portal);
        });
        arrival = spawn == null ? null : new BlockPos(spawn.x(), spawn.y(), spawn.z()).subtract(worldPosition);
        updateState();
    }

    public void extinguish() {
        // Client-side calls do nothing; lit and the portal blocks are changed only on the server.
        if (level == null || level.isClientSide()) return;
        lit = false;
        queue.clear();
        // Flood-fills outward from the receptacle, removing only loaded portal blocks owned by
        // this receptacle, up to MAX_PORTAL_BLOCKS.
        var portal = TransportContent.get().portal.get();
        var seen = new HashSet<BlockPos>();
        var open = new ArrayDeque<BlockPos>();
        // The fill starts from the six neighbours because the receptacle itself is part of the
        // frame.
        for (var direction : Direction.values()) open.add(worldPosition.relative(direction));

        int removed = 0;
        while (!open.isEmpty() && removed < MAX_PORTAL_BLOCKS) {
            var pos = open.poll();
            // seen stops positions from being revisited. Unloaded positions are skipped, so portal
            // blocks in unloaded chunks stay in place.
            if (!seen.add(pos) || !level.isLoaded(pos)) continue;
            if (level.getBlockState(pos).is(portal)
                    && level.getBlockEntity(pos) instanceof DislocatorPortalBlockEntity entity
                    && worldPosition.equals(entity.master())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                removed++;
                // The fill grows only from blocks it removed, so it stays inside this receptacle's
                // connected portal.
                for (var direction : Direction.values()) open.add(pos.relative(direction));
            }
        }
        updateState();
    }

    private void updateState() {
        setChanged();
        var state = level.getBlockState(worldPosition);
        // The ACTIVE property is written only when it differs from lit, which avoids block updates
        // that change nothing.
        if (state.getBlock() instanceof DislocatorReceptacleBlock
                && state.getValue(DislocatorReceptacleBlock.ACTIVE) != lit) {
            level.setBlock(worldPosition, state.setValue(DislocatorReceptacleBlock.ACTIVE, lit), Block.UPDATE_ALL);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel server) {
            // Closing the portal and dropping the link before removal keeps no owned portal blocks
            // or stale link entry behind.
            if (lit) extinguish();
            if (registeredLink != null) BoundLinkData.get(server.getServer()).remove(registeredLink);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("lit", lit);
        output.putBoolean("powered", powered);
        output.putString("axis", axis.getSerializedName());
        // storeNullable leaves the key out when no arrival offset is set.
        output.storeNullable("arrival", BlockPos.CODEC, arrival);
        if (registeredLink != null) output.putString("link", registeredLink);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        lit = input.getBooleanOr("lit", false);
        powered = input.getBooleanOr("powered", false);
        axis = Direction.Axis.byName(input.getStringOr("axis", "x"));
        // byName yields null for an unknown name, so the axis falls back to X.
        if (axis == null) axis = Direction.Axis.X;
        arrival = input.read("arrival", BlockPos.CODEC).orElse(null);
        String link = input.getStringOr("link", "");
        // An empty or missing link string loads as no registration.
        registeredLink = link.isEmpty() ? null : link;
    }
}

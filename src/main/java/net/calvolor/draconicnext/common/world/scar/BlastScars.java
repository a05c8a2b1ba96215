package net.calvolor.draconicnext.common.world.scar;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;

import org.slf4j.Logger;

/**
 * Plasma scars: a large reactor explosion turns the area around its crater into the biome
 * {@code draconicnext:plasma_scar}. Each painted biome cell remembers the biome it replaced, so
 * once a scar's timer runs out the original biomes return. While a scar is in its fire phase,
 * living entities standing in it are set on fire. Painting, reverting and chunk audits run in the
 * server tick under a time budget.
 */
public final class BlastScars {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The scar biome. */
    public static final ResourceKey<Biome> PLASMA_SCAR = ResourceKey.create(
            Registries.BIOME, DraconicNext.id("plasma_scar")
    );

    /** Value stored for a cell whose pre-scar biome could not be identified: revert to the generator. */
    static final String UNKNOWN_ORIGINAL = PLASMA_SCAR.identifier().toString();

    /** Extra cells painted beyond the blast radius. */
    public static final int RIM_MARGIN = 8;
    /** Scars that would have to shrink below this radius are skipped. */
    public static final int MIN_RADIUS = 8;

    /** Time budget per server tick. */
    public static final long TICK_NANOS = 3_000_000L;

    /** Entities inside burning scars are ignited this often. */
    public static final int FIRE_INTERVAL = 10;
    /** Expired scars are swept this often. */
    public static final int SWEEP_INTERVAL = 20;
    /** Ignition length per pulse, topped up every {@link #FIRE_INTERVAL} ticks. */
    public static final int FIRE_PULSE_TICKS = 60;

    /** Loaded chunks carrying the scar biome, waiting for an audit. */
    private static final Map<ServerLevel, LongOpenHashSet> LOADED =
            new WeakHashMap<>();
    /** Dimensions whose scars were just expired; swept on their next tick. */
    private static final Set<ServerLevel> SWEEP_NOW =
            Collections.newSetFromMap(new WeakHashMap<>());

    private BlastScars() {
    }

    /** Creates the scar of a reactor explosion, honoring the configuration. */
    public static BlastScar blast(ServerLevel level, BlockPos origin, int blastRadius) {
        // The config is read once, so a scar keeps the fire and total lengths it was created with.
        BlastScarConfig scars = BlastScarConfig.current();
        if (!scars.blastScarEnabled() || blastRadius <= 0 || scars.totalTicks() <= 0) {
            return null;
        }
        // The painted radius includes the rim. Example: a blast radius of 40 paints a scar of
        // radius 48.
        return create(
                level, origin, blastRadius + RIM_MARGIN,
                level.getGameTime(), scars.fireTicks(), scars.totalTicks()
        );
    }

    /**
     * @param radius         the scar radius in blocks
     * @param fireTicks      how long the scar ignites living entities inside
     * @param totalTicks     the full scar life measured from creation
     * @return the created scar, or null when the biome is missing or the dimension is full
     */
    public static BlastScar create(
            ServerLevel level, BlockPos origin, int radius, long now, long fireTicks, long totalTicks
    ) {
        // Checked before any scar data is read or changed, so a missing biome leaves existing
        // scars alone.
        if (scarBiome(level) == null) {
            LOGGER.warn("Biome {} is not registered; no blast scar created", UNKNOWN_ORIGINAL);
            return null;
        }

        BlastScarData data = BlastScarData.get(level);
        // Keep at most 64 active scars: the oldest ones are expired to make room for the new one.
        List<BlastScar> active = new ArrayList<>();
        for (BlastScar scar : data.scars()) {
            if (scar.phase(now) != BlastScar.Phase.EXPIRED) {
                active.add(scar);
            }
        }
        // Expires the first active scars until 63 remain, leaving room for the new one. Example:
        // 70 active scars expire indexes 0..6. Fewer than 64 expire none.
        for (int i = 0; i <= active.size() - 64; i++) {
            active.get(i).expire();
            data.setDirty();
            // Flags an immediate sweep so the expired cells start reverting next tick instead of
            // waiting for the periodic sweep.
            SWEEP_NOW.add(level);
        }
        // The dimension tracks at most 4194304 cells: drop expired scars still waiting for
        // unloaded chunks until the new scar fits.
        int maxY = level.getMaxY() + 1;
        // Radius is capped at 1024 before any cell estimate.
        radius = Math.min(radius, 1024);
        long wantedCells = BlastScar.estimateCells(radius, bottom(level, origin, radius), maxY);
        // Iterates a copy because data.remove changes the list. Only expired scars are dropped;
        // live scars are never removed to make room.
        for (BlastScar oldest : List.copyOf(data.scars())) {
            if (4_194_304L - data.trackedCells() >= wantedCells) {
                break;
            }
            if (oldest.phase(now) == BlastScar.Phase.EXPIRED) {
                // Cells of the dropped scar keep the scar biome in unloaded chunks with no
                // tracker. The audit later reverts them to the generated biome.
                data.remove(oldest);
                LOGGER.warn(
                        "Blast scar {} dropped {} cells waiting for unloaded chunks to make room; they revert to the generated biome",
                        oldest.id, oldest.cells()
                );
            }
        }
        long freeCells = 4_194_304L - data.trackedCells();
        // Shrink the radius by a sixteenth at a time until the scar fits the remaining room.
        while (radius >= MIN_RADIUS && BlastScar.estimateCells(radius, bottom(level, origin, radius), maxY) > freeCells) {
            // Integer shrink. Example: 1024, 960, 900, 843, and so on. A radius of 8 becomes 7 and
            // the scar is skipped.
            radius = radius * 15 / 16;
        }
        if (radius < MIN_RADIUS) {
            LOGGER.warn(
                    "Blast scar at {} skipped: the dimension already tracks {} biome cells",
                    origin.toShortString(), data.trackedCells()
            );
            return null;
        }

        // The floor is recomputed because it depends on the final, possibly shrunk radius.
        BlastScar scar = data.add(
                origin.getX(), origin.getY(), origin.getZ(), radius,
                bottom(level, origin, radius),
                now, fireTicks, totalTicks
        );
        LOGGER.info(
                "Blast scar {} at {} in {}: radius {}, fire {} ticks, reverts after {} ticks",
                scar.id, origin.toShortString(), level.dimension().identifier(), radius, scar.fireTicks(), scar.totalTicks()
        );
        return scar;
    }

    /** The scar's floor: one radius below the origin, clamped to the bottom of the world. */
    private static int bottom(ServerLevel level, BlockPos origin, int radius) {
        // Example: origin y 10, radius 100, min Y -64 gives max(-64, -90) = -64.
        return Math.max(level.getMinY(), origin.getY() - radius);
    }

    /**
     * Expires matching scars; their biomes revert through the regular sweep. Returns the number
     * expired.
     */
    public static int expire(ServerLevel level, Predicate<BlastScar> filter) {
        int expired = 0;
        BlastScarData data = BlastScarData.get(level);
        long now = level.getGameTime();

        for (BlastScar scar : data.scars()) {
            // Already expired scars are not counted again, so the return value counts only newly
            // expired scars.
            if (scar.phase(now) != BlastScar.Phase.EXPIRED && filter.test(scar)) {
                scar.expire();
                expired++;
            }
        }
        if (expired > 0) {
            data.setDirty();
            SWEEP_NOW.add(level);
        }
        return expired;
    }

    /**
     * Budgeted per-tick work: audits freshly loaded scar chunks, periodically sweeps expired scars
     * in loaded chunks, paints scars not yet fully applied, and burns living entities inside
     * burning scars.
     */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();

        // The || short-circuits. On a periodic sweep tick a pending SWEEP_NOW flag stays set and
        // triggers one more sweep on the next tick.
        tick(level, now, TICK_NANOS, now % SWEEP_INTERVAL == 0 || SWEEP_NOW.remove(level), now % FIRE_INTERVAL == 0);
    }

    /** Tick with an explicit game time, budget, and the sweep/fire gates. */
    public static void tick(ServerLevel level, long now, long budgetNanos, boolean sweepDue, boolean burnDue) {
        LongOpenHashSet loaded = LOADED.get(level);

        BlastScarData data = level.getDataStorage().computeIfAbsent(BlastScarData.TYPE);
        // Nothing is tracked and nothing is queued, so the tick costs no budget.
        if (data.isEmpty() && (loaded == null || loaded.isEmpty())) {
            return;
        }

        long start = System.nanoTime();
        // A negative budget acts as zero. Audit, sweep and paint then do no work, while
        // normalizing and burning still run.
        long budget = Math.max(0L, budgetNanos);
        Holder<Biome> scar = scarBiome(level);
        Set<ChunkAccess> resend = new LinkedHashSet<>();

        // Normalize every scar; without the scar biome all scars are expired so their cells revert.
        for (BlastScar heal : data.scars()) {
            // Normalizing runs for every scar on every tick, outside the time budget.
            if (heal.normalize(now)) {
                data.setDirty();
            }
            // Without the scar biome nothing can be painted, so every live scar is expired and its
            // cells go back to their originals.
            if (scar == null && heal.phase(now) != BlastScar.Phase.EXPIRED) {
                heal.expire();
                data.setDirty();
            }
        }

        // Audit freshly loaded scar chunks.
        if (loaded != null) {
            for (LongIterator keys = loaded.iterator(); keys.hasNext() && System.nanoTime() - start < budget;) {
                long chunkPos = keys.nextLong();
                // Removed before auditing, so each queued chunk is audited once. A chunk that is
                // no longer loaded drops out here. Chunks left when the budget runs out stay
                // queued for later ticks.
                keys.remove();
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
                if (chunk != null && audit(level, data, chunk, scar, now)) {
                    resend.add(chunk);
                }
            }
        }

        // Periodic sweep of expired scars in still-loaded chunks.
        if (sweepDue) {
            // Copy, because fully reverted scars are removed inside the loop.
            for (BlastScar expired : List.copyOf(data.scars())) {
                if (expired.phase(now) != BlastScar.Phase.EXPIRED) {
                    continue;
                }
                for (long chunkPos : expired.trackedChunks()) {
                    // Only this scar's chunk loop stops. The cells() check below still runs, and
                    // later scars stop at once on the same check.
                    if (System.nanoTime() - start >= budget) {
                        break;
                    }
                    LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
                    if (chunk != null && audit(level, data, chunk, scar, now)) {
                        resend.add(chunk);
                    }
                }
                // A scar leaves the data only after every chunk it tracks has been audited, which
                // includes chunks that load later.
                if (expired.cells() == 0) {
                    data.remove(expired);
                    LOGGER.info("Blast scar {} has fully reverted", expired.id);
                }
            }
        }

        // Painting needs the scar biome.
        if (scar != null) {
            for (BlastScar growing : data.scars()) {
                if (growing.applied() || growing.phase(now) == BlastScar.Phase.EXPIRED) {
                    continue;
                }
                long[] order = growing.chunkOrder();
                while (!growing.applied() && System.nanoTime() - start < budget) {
                    // The cursor advances whether or not the chunk is loaded, so this loop does
                    // not revisit a chunk that was unloaded at its turn.
                    long chunkPos = order[growing.cursor()];
                    LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
                    if (chunk != null && apply(level, data, growing, chunk, scar)) {
                        resend.add(chunk);
                    }
                    growing.setCursor(growing.cursor() + 1);
                    // The cursor is saved, so painting resumes where it stopped after a restart.
                    data.setDirty();
                }
            }
        }

        // The flag is read on every burn pass, so turning it off stops fire in scars that already
        // exist.
        if (burnDue && BlastScarConfig.current().blastScarEnabled()) {
            burn(level, data, now);
        }

        if (!resend.isEmpty()) {
            // Clients only see biome changes after a resend. The set sends a chunk once even when
            // several phases changed it.
            level.getChunkSource().chunkMap.resendBiomesForChunks(List.copyOf(resend));
        }
    }

    /**
     * Queues a freshly loaded chunk for an audit when any section carries the scar biome. The queue
     * is only touched on the server thread.
     */
    public static void onChunkLoaded(ServerLevel level, LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            // This is only a palette check. The audit then inspects the individual cells.
            if (section.getBiomes().maybeHas(holder -> holder.is(PLASMA_SCAR))) {
                long packed = chunk.getPos().pack();
                // LOADED is a plain WeakHashMap, so it is only changed on the server thread. Loads
                // reported from other threads are handed over to it.
                if (level.getServer().isSameThread()) {
                    LOADED.computeIfAbsent(level, ignored -> new LongOpenHashSet()).add(packed);
                } else {
                    level.getServer().execute(
                            () -> LOADED.computeIfAbsent(level, ignored -> new LongOpenHashSet()).add(packed)
                    );
                }
                // One matching section is enough to queue the chunk.
                break;
            }
        }
    }

    /**
     * Paints the part of the scar that falls inside one chunk, recording each painted cell's
     * original biome. Cells already carrying the scar biome take over the original recorded by
     * another scar, or are tracked as {@link #UNKNOWN_ORIGINAL} when no other scar knows it.
     */
    static boolean apply(ServerLevel level, BlastScarData data, BlastScar scar, LevelChunk chunk, Holder<Biome> biome) {
        long pos = chunk.getPos().pack();
        // Quart coordinates are block / 4. Example: a chunk starting at block x 32 has quart x 8.
        int originX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        int originZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());

        // Columns of this chunk inside the scar footprint.
        int columnMask = 0;
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                if (scar.containsCell(originX + qx, BlastScar.COLUMN_ONLY, originZ + qz)) {
                    // One bit per column, at bit qx + 4·qz. Example: qx 1, qz 2 sets bit 9.
                    columnMask |= 1 << (qx | (qz << 2));
                }
            }
        }
        if (columnMask == 0) {
            // A chunk outside the footprint leaves the data untouched and is not marked dirty.
            return false;
        }
        int mask = columnMask;

        // Remaining room under the per-dimension cell cap.
        long[] capLeft = {4_194_304L - data.trackedCells()};
        boolean[] painted = {false};
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            // Example: sectionY 2 with bottomY 47 is skipped (46 < 47), while bottomY 46 still
            // scans it.
            if (sectionY * 16 + 14 < scar.bottomY) {
                continue;
            }
            LevelChunkSection section = chunk.getSection(index);
            section.fillBiomesFromNoise((qx, qy, qz, sampler) -> {
                // The sampler passes absolute quart coordinates; & 3 turns them into section-local
                // ones.
                Holder<Biome> current = section.getNoiseBiome(qx & 3, qy & 3, qz & 3);
                // The column mask rules out most cells cheaply before the full 3D containment
                // test.
                if (((mask >> ((qx & 3) | ((qz & 3) << 2))) & 1) == 0 || !scar.containsCell(qx, qy, qz)) {
                    return current;
                }
                int cell = ScarSection.cell(qx, qy, qz);
                if (current.is(PLASMA_SCAR)) {
                    if (scar.original(pos, sectionY, cell) != null) {
                        return current;
                    }
                    // Take the original over from the other scars; only the first one found is kept.
                    String family = null;
                    for (BlastScar owner : data.scars()) {
                        if (owner == scar) {
                            continue;
                        }
                        // Untracking from every other scar leaves each cell with a single tracker.
                        // The first original moves over at no net cost, and each extra copy frees
                        // one slot of the cap.
                        String original = owner.untrack(pos, sectionY, cell);
                        if (original != null && family == null) {
                            family = original;
                        } else if (original != null) {
                            capLeft[0]++;
                        }
                    }
                    if (family != null) {
                        scar.track(pos, sectionY, cell, family);
                    } else if (capLeft[0] > 0 && scar.track(pos, sectionY, cell, UNKNOWN_ORIGINAL)) {
                        capLeft[0]--;
                    }
                    // The biome is unchanged, so painted stays false even though tracking changed.
                    return current;
                }
                // Cells past the cap stay untouched.
                if (capLeft[0] <= 0) {
                    return current;
                }
                scar.track(pos, sectionY, cell,
                        current.unwrapKey().map(key -> key.identifier().toString()).orElse(UNKNOWN_ORIGINAL));
                capLeft[0]--;
                painted[0] = true;
                return biome;
            }, level.getChunkSource().randomState().sampler(), originX, QuartPos.fromSection(sectionY), originZ);
        }
        if (painted[0]) {
            chunk.markUnsaved();
        }
        // Marked dirty even when nothing was painted, because tracking may have moved between
        // scars.
        data.setDirty();
        return painted[0];
    }

    /**
     * Reconciles one chunk: cells whose trackers have all expired revert to their recorded original
     * (or the generated biome when it is unknown or unregistered), and scar-biome cells no scar
     * tracks revert to the generated biome. Cells of a live scar stay. Expired trackers then forget
     * the chunk. Returns whether any section changed.
     */
    static boolean audit(ServerLevel level, BlastScarData data, LevelChunk chunk, Holder<Biome> biome, long now) {
        long pos = chunk.getPos().pack();

        List<BlastScar> trackers = new ArrayList<>();
        boolean anyExpired = false;
        for (BlastScar scar : data.scars()) {
            if (scar.tracks(pos)) {
                trackers.add(scar);
                anyExpired |= scar.phase(now) == BlastScar.Phase.EXPIRED;
            }
        }

        int originX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        int originZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        boolean[] changed = {false};
        Map<String, Holder<Biome>> resolved = new HashMap<>();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            LevelChunkSection section = chunk.getSection(index);
            // With the biome registered only sections showing it; without it, every section of a chunk with an expired tracker.
            boolean scan = biome != null ? section.getBiomes().maybeHas(holder -> holder.is(PLASMA_SCAR)) : anyExpired;
            if (!scan) {
                continue;
            }
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            Holder<Biome>[] restore = new Holder[ScarSection.CELLS];
            boolean hasRestore = false;
            for (int cell = 0; cell < ScarSection.CELLS; cell++) {
                // This is the inverse of ScarSection.cell. Example: cell 37 gives x 1, z 1, y 2.
                int qx = cell & 3;
                int qz = (cell >> 2) & 3;
                int qy = cell >> 4;
                if (biome != null && !section.getNoiseBiome(qx, qy, qz).is(PLASMA_SCAR)) {
                    continue; // not a scar cell
                }
                String restored = null;
                boolean tracked = false;
                boolean live = false;
                // A live tracker keeps the cell. Among expired trackers, the first recorded
                // original wins.
                for (BlastScar scar : trackers) {
                    String recorded = scar.original(pos, sectionY, cell);
                    if (recorded == null) {
                        continue;
                    }
                    tracked = true;
                    if (scar.phase(now) != BlastScar.Phase.EXPIRED) {
                        live = true;
                        break;
                    }
                    if (restored == null) {
                        restored = recorded;
                    }
                }
                // Cells of a live scar stay; without the biome only tracked cells are reverted.
                if (live || (!tracked && biome == null)) {
                    continue;
                }
                Holder<Biome> follow = null;
                if (restored != null) {
                    // Caches registry lookups for the rest of this audit.
                    follow = resolved.computeIfAbsent(restored, id -> resolve(level, id));
                }
                // Unknown or unregistered originals fall back to the generated biome.
                restore[cell] = follow != null ? follow
                        : level.getUncachedNoiseBiome(
                                originX + qx, QuartPos.fromSection(sectionY) + qy, originZ + qz
                        );
                hasRestore = true;
            }
            if (!hasRestore) {
                continue;
            }
            section.fillBiomesFromNoise((qx, qy, qz, sampler) -> {
                Holder<Biome> proposed = restore[ScarSection.cell(qx, qy, qz)];
                // ScarSection.cell masks the absolute coordinates, so restore is indexed locally.
                // Null entries keep the current biome.
                return proposed != null ? proposed : section.getNoiseBiome(qx & 3, qy & 3, qz & 3);
            }, level.getChunkSource().randomState().sampler(), originX, QuartPos.fromSection(sectionY), originZ);
            changed[0] = true;
        }

        // Expired trackers drop everything they recorded in this chunk.
        for (BlastScar scar : trackers) {
            // Runs after restoring, because forgetting first would lose the originals that were
            // needed.
            if (scar.phase(now) == BlastScar.Phase.EXPIRED) {
                scar.forget(pos);
                data.setDirty();
            }
        }

        if (changed[0]) {
            chunk.markUnsaved();
        }
        return changed[0];
    }

    /**
     * Looks up a recorded original biome in the dimension's registry. {@code null} for
     * unparsable ids, {@link #UNKNOWN_ORIGINAL} and unregistered biomes.
     */
    private static Holder<Biome> resolve(ServerLevel level, String id) {
        Identifier key = Identifier.tryParse(id);
        // UNKNOWN_ORIGINAL is the scar biome's own id. Returning null makes the caller use the
        // generated biome instead of restoring the scar.
        if (key == null || id.equals(UNKNOWN_ORIGINAL)) {
            return null;
        }
        return level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(ResourceKey.create(Registries.BIOME, key)).map(h -> (Holder<Biome>) h).orElse(null);
    }

    /**
     * The plasma-scar biome holder from the level's registry, or {@code null} when it is not
     * registered.
     */
    public static Holder<Biome> scarBiome(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(PLASMA_SCAR).map(h -> (Holder<Biome>) h).orElse(null);
    }

    /**
     * Ignites living entities standing inside a scar in its fire phase: every burnable entity in
     * the scar's bounding box that stands in a scar column and in the scar biome is ignited for
     * {@link #FIRE_PULSE_TICKS} ticks. Each entity is handled at most once per pass.
     */
    static void burn(ServerLevel level, BlastScarData data, long now) {
        // Identity-keyed, so an entity inside several overlapping scar boxes is handled by the
        // first scar only.
        Map<LivingEntity, Boolean> seen = new IdentityHashMap<>();
        for (BlastScar fire : data.scars()) {
            if (fire.phase(now) != BlastScar.Phase.FIRE || fire.cells() == 0) {
                continue;
            }
            // Example: centre x 100 and radius 48 span x 52 up to 149; the + 1 includes the far
            // block. The box reaches from the floor to the top of the world.
            AABB box = new AABB(
                    fire.x - fire.radius, fire.bottomY, fire.z - fire.radius,
                    fire.x + fire.radius + 1, level.getMaxY() + 1, fire.z + fire.radius + 1
            );
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, BlastScars::burnable)) {
                if (seen.put(entity, Boolean.TRUE) != null || !fire.containsColumn(entity.getX(), entity.getZ())) {
                    continue;
                }
                BlockPos pos = entity.blockPosition();
                Holder<Biome> covering = level.getNoiseBiome(
                        QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ())
                );
                if (covering.is(PLASMA_SCAR)) {
                    // A 60-tick pulse renewed every 10 ticks keeps an entity burning continuously.
                    // It stops burning about 60 ticks after leaving the scar.
                    entity.igniteForTicks(FIRE_PULSE_TICKS);
                }
            }
        }
    }

    /** Living, non-spectator entities; creative players are skipped. */
    private static boolean burnable(LivingEntity entity) {
        return entity.isAlive()
                && !entity.isSpectator()
                && (!(entity instanceof Player player) || (!player.isCreative() && !player.isSpectator()));
    }
}

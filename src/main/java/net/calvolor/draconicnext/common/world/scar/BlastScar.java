package net.calvolor.draconicnext.common.world.scar;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * One plasma scar: a vertical cylinder of biome cells around a blast origin, from {@link #bottomY} up to the top of
 * the world. A cell belongs to the scar when its centre lies within {@link #radius} blocks of the origin column and
 * not below the floor. For every cell it painted the scar records the biome it replaced, per chunk and section, so
 * the original can be restored once the scar expires.
 *
 * <p>The scar burns living entities for {@link #fireTicks()} after its creation and expires {@link #totalTicks()}
 * after it (or earlier through {@link #expire()}). Painting walks {@link #chunkOrder()}, nearest chunk first, with a
 * saved cursor.
 */
public final class BlastScar {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Quart y passed to {@link #containsCell} to test the column only. */
    public static final int COLUMN_ONLY = 0x0FFFFFFF;

    public enum Phase {
        /** Freshly scarred: living entities inside catch fire. */
        FIRE,
        /** Scarred, no longer burning. */
        SCARRED,
        /** Over: the recorded biomes revert as their chunks are audited. */
        EXPIRED
    }

    /** One saved section of recorded cells. {@code cells} is empty for the uniform-full encoding. */
    private record SavedSection(long chunk, int sectionY, List<String> palette, Optional<List<Byte>> cells) {
        static final Codec<SavedSection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("chunk").forGetter(SavedSection::chunk),
                Codec.INT.fieldOf("y").forGetter(SavedSection::sectionY),
                Codec.STRING.listOf().fieldOf("palette").forGetter(SavedSection::palette),
                Codec.BYTE.listOf().optionalFieldOf("cells").forGetter(SavedSection::cells)
        ).apply(instance, SavedSection::new));
    }

    public static final Codec<BlastScar> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("id").forGetter(scar -> scar.id),
            Codec.INT.fieldOf("x").forGetter(scar -> scar.x),
            Codec.INT.fieldOf("y").forGetter(scar -> scar.y),
            Codec.INT.fieldOf("z").forGetter(scar -> scar.z),
            Codec.intRange(1, 1024).fieldOf("radius").forGetter(scar -> scar.radius),
            Codec.INT.fieldOf("bottom_y").forGetter(scar -> scar.bottomY),
            Codec.LONG.fieldOf("created").forGetter(scar -> scar.created),
            Codec.LONG.fieldOf("fire_ticks").forGetter(scar -> scar.fireTicks),
            Codec.LONG.fieldOf("total_ticks").forGetter(scar -> scar.totalTicks),
            Codec.BOOL.optionalFieldOf("expired", false).forGetter(scar -> scar.expired),
            Codec.INT.optionalFieldOf("cursor", 0).forGetter(scar -> scar.cursor),
            SavedSection.CODEC.listOf().optionalFieldOf("sections", List.of()).forGetter(BlastScar::saveSections)
    ).apply(instance, BlastScar::new));

    public final int id;
    /** The blast origin. */
    public final int x, y, z;
    /** Radius of the scar column in blocks. */
    public final int radius;
    /** Lowest block y whose cells belong to the scar. */
    public final int bottomY;

    private long created;
    private final long fireTicks;
    private final long totalTicks;
    private boolean expired;
    private int cursor;
    /** Chunks covering the footprint, nearest first; derived from the origin and radius. */
    private long[] chunkOrder;

    /** Recorded cells: chunk -> section y -> cells. Neither map holds empty entries. */
    private final Long2ObjectOpenHashMap<Int2ObjectOpenHashMap<ScarSection>> sections = new Long2ObjectOpenHashMap<>();
    private long cells;

    BlastScar(int id, int x, int y, int z, int radius, int bottomY, long created, long fireTicks, long totalTicks) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = Math.max(1, radius);
        this.bottomY = bottomY;
        this.created = created;
        this.totalTicks = Math.max(0L, totalTicks);
        this.fireTicks = Math.clamp(fireTicks, 0L, this.totalTicks);
    }

    private BlastScar(int id, int x, int y, int z, int radius, int bottomY, long created, long fireTicks,
                      long totalTicks, boolean expired, int cursor, List<SavedSection> saved) {
        this(id, x, y, z, radius, bottomY, created, fireTicks, totalTicks);
        this.expired = expired;
        this.cursor = Math.clamp(cursor, 0, chunkOrder().length);
        for (SavedSection section : saved) {
            try {
                ScarSection cells = ScarSection.unpack(section.palette(), section.cells().map(BlastScar::bytes).orElse(null));
                Int2ObjectOpenHashMap<ScarSection> column = this.sections.get(section.chunk());
                if (column == null) {
                    column = new Int2ObjectOpenHashMap<>();
                    this.sections.put(section.chunk(), column);
                }
                ScarSection previous = column.put(section.sectionY(), cells);
                if (previous != null) {
                    this.cells -= previous.tracked();
                }
                this.cells += cells.tracked();
            } catch (IllegalArgumentException corrupt) {
                LOGGER.warn("Blast scar {}: dropped a corrupt section at chunk {} y {}: {}",
                        id, ChunkPos.unpack(section.chunk()), section.sectionY(), corrupt.getMessage());
            }
        }
    }

    private static byte[] bytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    private List<SavedSection> saveSections() {
        List<SavedSection> saved = new ArrayList<>();
        for (Long2ObjectOpenHashMap.Entry<Int2ObjectOpenHashMap<ScarSection>> column : sections.long2ObjectEntrySet()) {
            for (Int2ObjectOpenHashMap.Entry<ScarSection> section : column.getValue().int2ObjectEntrySet()) {
                byte[] packed = section.getValue().packedCells();
                List<Byte> cells = null;
                if (packed != null) {
                    cells = new ArrayList<>(packed.length);
                    for (byte value : packed) {
                        cells.add(value);
                    }
                }
                saved.add(new SavedSection(column.getLongKey(), section.getIntKey(),
                        section.getValue().packedPalette(), Optional.ofNullable(cells)));
            }
        }
        return saved;
    }

    // ===== Timing ====================================================================================================

    public Phase phase(long now) {
        if (expired || now - created >= totalTicks) {
            return Phase.EXPIRED;
        }
        return now - created < fireTicks ? Phase.FIRE : Phase.SCARRED;
    }

    /** Ends the scar now; its cells revert through the regular sweep. */
    public void expire() {
        expired = true;
    }

    /**
     * Keeps the stored times consistent with the game time: a creation time in the future (the clock went back) is
     * moved to now, and a scar whose life has run out is marked expired for good.
     *
     * @return whether anything changed
     */
    public boolean normalize(long now) {
        boolean changed = false;
        if (created > now) {
            created = now;
            changed = true;
        }
        if (!expired && now - created >= totalTicks) {
            expired = true;
            changed = true;
        }
        return changed;
    }

    /** Game time the scar was created at. */
    public long created() {
        return created;
    }

    public long fireTicks() {
        return fireTicks;
    }

    public long totalTicks() {
        return totalTicks;
    }

    /** Ticks left until the scar expires; 0 once it has. */
    public long remaining(long now) {
        return phase(now) == Phase.EXPIRED ? 0L : created + totalTicks - now;
    }

    // ===== Footprint =================================================================================================

    /** About how many biome cells a scar of this size holds: pi r^2 / 16 columns of (top - bottom) / 4 cells. */
    public static long estimateCells(int radius, int bottomY, int maxYExclusive) {
        long layers = Math.max(0L, Math.ceilDiv((long) maxYExclusive - bottomY, 4L));
        return (long) Math.ceil(Math.PI * radius * radius / 16.0 * layers);
    }

    /**
     * Whether the biome cell at these absolute quart coordinates belongs to the scar. {@link #COLUMN_ONLY} as
     * {@code qy} tests the column only.
     */
    public boolean containsCell(int qx, int qy, int qz) {
        if (qy != COLUMN_ONLY && (qy << 2) + 2 < bottomY) {
            return false;
        }
        double dx = (qx << 2) + 2 - (x + 0.5);
        double dz = (qz << 2) + 2 - (z + 0.5);
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /** Whether the biome column holding this block position belongs to the scar. */
    public boolean containsColumn(double blockX, double blockZ) {
        return containsCell(QuartPos.fromBlock((int) Math.floor(blockX)), COLUMN_ONLY,
                QuartPos.fromBlock((int) Math.floor(blockZ)));
    }

    // ===== Painting ==================================================================================================

    /** Packed positions of the chunks covering the footprint, nearest to the origin first. */
    public long[] chunkOrder() {
        if (chunkOrder == null) {
            int minX = (x - radius) >> 4, maxX = (x + radius) >> 4;
            int minZ = (z - radius) >> 4, maxZ = (z + radius) >> 4;
            List<Long> chunks = new ArrayList<>();
            List<Long> keys = new ArrayList<>();
            double centreX = x + 0.5, centreZ = z + 0.5;
            for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                    // Cell centres of the chunk lie within [min + 2, min + 14].
                    double nearX = Math.clamp(centreX, (chunkX << 4) + 2, (chunkX << 4) + 14);
                    double nearZ = Math.clamp(centreZ, (chunkZ << 4) + 2, (chunkZ << 4) + 14);
                    double nx = nearX - centreX, nz = nearZ - centreZ;
                    if (nx * nx + nz * nz > (double) radius * radius) {
                        continue;
                    }
                    long dx = (chunkX << 4) + 8 - x, dz = (chunkZ << 4) + 8 - z;
                    keys.add((dx * dx + dz * dz) << 24 | chunks.size());
                    chunks.add(ChunkPos.pack(chunkX, chunkZ));
                }
            }
            long[] sorted = new long[keys.size()];
            for (int i = 0; i < sorted.length; i++) {
                sorted[i] = keys.get(i);
            }
            Arrays.sort(sorted);
            long[] order = new long[sorted.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = chunks.get((int) (sorted[i] & 0xFFFFFF));
            }
            chunkOrder = order;
        }
        return chunkOrder;
    }

    /** Index of the next chunk to paint in {@link #chunkOrder()}. */
    public int cursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = Math.clamp(cursor, 0, chunkOrder().length);
    }

    /** Whether every chunk of the footprint has had its painting turn. */
    public boolean applied() {
        return cursor >= chunkOrder().length;
    }

    // ===== Recorded cells ============================================================================================

    /** Number of cells the scar currently records. */
    public long cells() {
        return cells;
    }

    /** A snapshot of the chunks with recorded cells; safe to iterate while cells are forgotten. */
    public long[] trackedChunks() {
        return sections.keySet().toLongArray();
    }

    public boolean tracks(long chunk) {
        return sections.containsKey(chunk);
    }

    /** The recorded original biome id of a cell, or null when the scar does not record it. */
    public String original(long chunk, int sectionY, int cell) {
        Int2ObjectOpenHashMap<ScarSection> column = sections.get(chunk);
        ScarSection section = column == null ? null : column.get(sectionY);
        return section == null ? null : section.original(cell);
    }

    /**
     * Records a cell's original biome id. A cell already recorded keeps its original.
     *
     * @return whether the cell was newly recorded
     */
    public boolean track(long chunk, int sectionY, int cell, String originalId) {
        if (originalId == null || originalId.isEmpty()) {
            return false;
        }
        Int2ObjectOpenHashMap<ScarSection> column = sections.get(chunk);
        if (column == null) {
            column = new Int2ObjectOpenHashMap<>();
            sections.put(chunk, column);
        }
        ScarSection section = column.get(sectionY);
        if (section == null) {
            section = new ScarSection();
            column.put(sectionY, section);
        }
        if (section.track(cell, originalId)) {
            cells++;
            return true;
        }
        return false;
    }

    /** Releases a cell and returns its recorded original, or null when it was not recorded. */
    public String untrack(long chunk, int sectionY, int cell) {
        Int2ObjectOpenHashMap<ScarSection> column = sections.get(chunk);
        ScarSection section = column == null ? null : column.get(sectionY);
        if (section == null) {
            return null;
        }
        String original = section.untrack(cell);
        if (original != null) {
            cells--;
            if (section.isEmpty()) {
                column.remove(sectionY);
                if (column.isEmpty()) {
                    sections.remove(chunk);
                }
            }
        }
        return original;
    }

    /** Drops everything recorded in a chunk. */
    public void forget(long chunk) {
        Int2ObjectOpenHashMap<ScarSection> column = sections.remove(chunk);
        if (column != null) {
            for (ScarSection section : column.values()) {
                cells -= section.tracked();
            }
        }
    }
}

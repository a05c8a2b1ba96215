package net.calvolor.draconicnext.common.world.scar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scar cells of one 16x16x16 section: for each of its 64 biome cells, the original biome the
 * scar replaced.
 *
 * <p>A cell stores a byte value: 0 means untracked, any other value indexes the original-biome
 * palette (1-based). When the palette reaches {@link #CELLS} entries it is compacted, dropping
 * entries no cell references.
 */
public final class ScarSection {
    /**
     * 4 × 4 × 4 biome cells per 16-block section.
     */
    public static final int CELLS = 64;

    /** Original biome ids, ordinal = palette index - 1. */
    private final List<String> palette = new ArrayList<>();
    /** Palette index per 4x4x4 cell (0 = untracked), at index x + 4z + 16y. */
    private final byte[] cells = new byte[CELLS];
    private int tracked;

    public static int cell(int x, int y, int z) {
        // Inputs are masked, so absolute quart coordinates work. Example: (1, 2, 3) gives 1 + 8 +
        // 48 = 57.
        return (x & 3) | ((z & 3) << 2) | ((y & 3) << 4);
    }

    public int tracked() {
        return tracked;
    }

    public boolean isEmpty() {
        return tracked == 0;
    }

    public boolean has(int cell) {
        return cells[cell] != 0;
    }

    public String original(int cell) {
        // Read unsigned; indexes are 1..64.
        int index = cells[cell] & 0xFF;
        return index == 0 ? null : palette.get(index - 1);
    }

    /**
     * Records the original biome of a cell. Already tracked cells keep their original.
     *
     * @return whether the cell was newly tracked
     */
    public boolean track(int cell, String family) {
        if (cells[cell] != 0) {
            // Returning false lets callers charge the cell cap only for newly tracked cells.
            return false;
        }
        int index = palette.indexOf(family);
        if (index < 0) {
            // The cell being tracked is still free, so at most 63 cells are in use. Compaction
            // therefore leaves room for the new entry, and indexes stay within 1..64.
            if (palette.size() >= CELLS) {
                compact();
            }
            palette.add(family);
            index = palette.size() - 1;
        }
        cells[cell] = (byte) (index + 1);
        tracked++;
        return true;
    }

    /** Releases the cell and returns its original, or null when it was not tracked. */
    public String untrack(int cell) {
        String family = original(cell);
        if (family != null) {
            // The palette entry stays until the next compaction.
            cells[cell] = 0;
            tracked--;
        }
        return family;
    }

    /** Drops palette entries without cells; survivors keep first-use order. */
    private void compact() {
        List<String> used = new ArrayList<>();
        for (int cell = 0; cell < CELLS; cell++) {
            String family = original(cell);
            if (family == null) {
                continue;
            }
            int index = used.indexOf(family);
            if (index < 0) {
                used.add(family);
                index = used.size() - 1;
            }
            // Cells are reindexed in cell order, so the surviving entries follow first use by cell
            // index.
            cells[cell] = (byte) (index + 1);
        }
        palette.clear();
        palette.addAll(used);
    }

    /** Compacted palette for persistence (empty for sections without a single cell). */
    public List<String> packedPalette() {
        // Compacts in place. Call this before packedCells, so the saved cell indexes match the
        // returned palette.
        compact();
        return List.copyOf(palette);
    }

    /** Cells for persistence; null encodes the uniform-full section (one palette entry, all cells). */
    public byte[] packedCells() {
        // The null form requires both a full section and a single palette entry. Stale entries
        // left before compaction force the full array.
        if (tracked == CELLS && palette.size() == 1) {
            return null;
        }
        return cells.clone();
    }

    /**
     * Rebuilds a section from its saved form, validating that every cell references the palette.
     *
     * @param palette the saved palette (1 to CELLS entries, no empty ids)
     * @param cells   the packed cells, or null for the uniform-full encoding
     */
    public static ScarSection unpack(List<String> palette, byte[] cells) {
        // A saved palette holds 1 to 64 entries, matching the compacted form.
        if (palette.isEmpty() || palette.size() > CELLS) {
            throw new IllegalArgumentException("Scar palette size " + palette.size());
        }
        for (String family : palette) {
            if (family == null || family.isEmpty()) {
                throw new IllegalArgumentException("Empty scar palette entry");
            }
        }
        ScarSection section = new ScarSection();
        section.palette.addAll(palette);
        if (cells == null) {
            if (palette.size() != 1) {
                throw new IllegalArgumentException("Uniform scar section needs one palette entry");
            }
            Arrays.fill(section.cells, (byte) 1);
            section.tracked = CELLS;
            return section;
        }
        if (cells.length != CELLS) {
            throw new IllegalArgumentException("Scar section has " + cells.length + " cells");
        }
        for (int cell = 0; cell < CELLS; cell++) {
            int index = cells[cell] & 0xFF;
            // Index 0 means untracked; 1..size are valid.
            if (index > palette.size()) {
                throw new IllegalArgumentException("Scar cell palette index " + index);
            }
            section.cells[cell] = cells[cell];
            if (index != 0) {
                section.tracked++;
            }
        }
        // Sections with no tracked cells are rejected.
        if (section.tracked == 0) {
            throw new IllegalArgumentException("Empty scar section");
        }
        return section;
    }
}

/*
 * Builds the list of blocks an energy core of a given tier needs, as offsets from the core, each
 * paired with a required material. Each tier's table lists symmetry classes per material, and
 * layout expands those classes over a cube of the tier's extent. r2 supplies the squared distance
 * used both by the sort here and by the core's shell radius.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;

/** Symmetric shell layouts, keyed by sorted absolute coordinates and expanded to every octant. */
final class EnergyCoreLayouts {
    private EnergyCoreLayouts() {}
    /**
     * One row per tier, indexed by tier minus one. The three strings give the classes for
     * REDSTONE, DRACONIUM and AWAKENED in MATERIALS order, and an empty string adds none.
     */
    private static final String[][] SHELLS = {
            {"", "", ""},
            {"", "001", ""},
            {"", "001 011 111", ""},
            {"001 011 111", "002 012 112", ""},
            {"001 011 111 002 012 112", "022 003 122 013 113", ""},
            {"001 011 111 002 012 112 022 003 122 013 113 222", "023 123 004 014 223 114", ""},
            {"001 011 111 002 012 112 022 003 122 013 113 222 023 123 004 014 223 114",
                    "033 133 024 124 233 224 005 015 115", ""},
            {"", "001 011 111 002 012 112 022 003 122 013 113 222 023 123 004 014 223 033 114 133 024 124 233 224 005 034 015 134 115 333 025 234 125 225 334",
                    "044 144 035 135 006 244 016 116 235 026 126 344 335 226"}
    };
    /**
     * Used in place of the tier 8 row when hard mode is on.
     */
    private static final String[] HARD_EIGHT = {"",
            "001 011 111 002 012 112 022 003 122 013 113 222 023 123 004 014 223 033 114 133 024 124 233 224 333",
            "005 034 015 134 115 025 234 125 044 144 225 035 334 135 006 244 016 116 235 026 126 344 335 226"};
    private static final EnergyCoreController.Material[] MATERIALS = {
            EnergyCoreController.Material.REDSTONE,
            EnergyCoreController.Material.DRACONIUM,
            EnergyCoreController.Material.AWAKENED
    };

    static List<EnergyCoreController.Requirement> layout(int tier, boolean hardMode) {
        Map<String, EnergyCoreController.Material> classes = new HashMap<>();
        String[] shell = tier == 8 && hardMode ? HARD_EIGHT : SHELLS[tier - 1];
        // If a class name appeared under two materials, the later material would overwrite the
        // earlier one in the map.
        for (int m = 0; m < MATERIALS.length; m++) for (String name : shell[m].split(" ")) {
            if (!name.isEmpty()) classes.put(name, MATERIALS[m]);
        }
        List<EnergyCoreController.Requirement> result = new ArrayList<>();
        // Cube half-width is 0 for tier 1, 1 for tiers 2 and 3, and otherwise tier minus 2, so
        // tier 8 scans -6 to 6 on each axis.
        int extent = tier == 1 ? 0 : tier <= 3 ? 1 : tier - 2;
        for (int x = -extent; x <= extent; x++) for (int y = -extent; y <= extent; y++)
            for (int z = -extent; z <= extent; z++) {
                EnergyCoreController.Material material = classes.get(symmetryClass(x, y, z));
                if (material != null) result.add(new EnergyCoreController.Requirement(new GridPosition(x, y, z), material));
            }
        // Ordering by squared radius, then y, x and z, gives a deterministic inner-to-outer list.
        result.sort(Comparator.comparingInt((EnergyCoreController.Requirement r) -> r2(r.offset()))
                .thenComparingInt(r -> r.offset().y()).thenComparingInt(r -> r.offset().x())
                .thenComparingInt(r -> r.offset().z()));
        return List.copyOf(result);
    }

    private static String symmetryClass(int x, int y, int z) {
        int[] a = {Math.abs(x), Math.abs(y), Math.abs(z)};
        Arrays.sort(a);
        // Example: (-1, 0, 2) becomes the sorted absolute values 0, 1, 2 and the key "012", so all
        // 24 signed permutations share one entry; single digits suffice because the extent never
        // exceeds 6.
        return "" + a[0] + a[1] + a[2];
    }

    static int r2(GridPosition p) { return p.x() * p.x() + p.y() * p.y() + p.z() * p.z(); }
}

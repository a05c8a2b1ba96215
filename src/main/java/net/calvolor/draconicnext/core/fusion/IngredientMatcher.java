package net.calvolor.draconicnext.core.fusion;

import java.util.Arrays;
import java.util.Objects;

import net.calvolor.draconicnext.api.fusion.FusionRules;

/**
 * Deterministic perfect matching for fusion ingredients. The matrix is indexed by
 * ingredient and slot; the result is indexed by ingredient and contains the slot
 * that ingredient is matched to. No match returns null.
 */
public final class IngredientMatcher {
    private IngredientMatcher() {}

    /**
     * This uses augmenting paths. Ingredients are placed in index order and each tries the lowest
     * slot first, so equal input always gives the same assignment. Recursion depth is at most the
     * ingredient count.
     */
    public static int[] match(boolean[][] compatible) {
        Objects.requireNonNull(compatible);
        int size = compatible.length;
        if (size == 0 || size > FusionRules.MAX_INGREDIENTS) {
            throw new IllegalArgumentException("Fusion requires 1-64 ingredients");
        }
        for (boolean[] row : compatible) {
            if (row == null || row.length != size) {
                throw new IllegalArgumentException("Fusion match matrix must be square");
            }
        }
        int[] slots = new int[size]; // slot -> ingredient, or -1
        Arrays.fill(slots, -1);
        for (int ingredient = 0; ingredient < size; ingredient++) {
            // Each ingredient gets a fresh visited set. If one cannot be placed even by moving
            // earlier ones, no perfect matching exists.
            if (!augment(compatible, ingredient, slots, new boolean[size])) {
                return null;
            }
        }
        int[] result = new int[size];
        for (int slot = 0; slot < size; slot++) {
            // The matrix is square and every ingredient was placed, so every slot is filled and -1
            // is never read.
            result[slots[slot]] = slot;
        }
        return result;
    }

    private static boolean augment(boolean[][] compatible, int ingredient, int[] slots,
            boolean[] visited) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (!compatible[ingredient][slot] || visited[slot]) {
                continue;
            }
            visited[slot] = true;
            // Take the slot if it is free, or if its current ingredient can move to another
            // unvisited slot.
            if (slots[slot] < 0 || augment(compatible, slots[slot], slots, visited)) {
                slots[slot] = ingredient;
                return true;
            }
        }
        return false;
    }
}

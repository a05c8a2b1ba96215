/*
 * Tests matchFusionIngredients. It takes a square boolean matrix saying which ingredient row fits
 * which slot column and returns, for each row, the column it gets. It returns null when the rows
 * cannot each have a column of their own.
 */
package net.calvolor.draconicnext.core.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;

class IngredientMatchTest {
    /**
     * Short names keep the matrices readable.
     */
    private static final boolean T = true, F = false;

    private final CoreFactory core = CoreFactories.load();

    @Test
    void matchingReassignsAnEarlierIngredient() {
        // Row 1 fits only column 0, so row 0 has to end up in column 1.
        int[] match = CoreFactories.load().matchFusionIngredients(new boolean[][] {{T, T}, {T, F}});
        assertArrayEquals(new int[] {1, 0}, match);
    }

    @Test
    void augmentingPathsChainAndFailWhenSlotsRunOut() {
        assertArrayEquals(new int[] {1, 2, 0},
                core.matchFusionIngredients(new boolean[][] {{T, T, F}, {T, F, T}, {T, F, F}}));
        // Three rows compete for two columns, and the next matrix has a row with no true entry, so
        // neither can be matched.
        assertNull(core.matchFusionIngredients(new boolean[][] {{T, T, F}, {T, T, F}, {T, T, F}}));
        assertNull(core.matchFusionIngredients(new boolean[][] {{T, F}, {F, F}}));

        // The largest allowed size, with each row fitting only the mirrored column.
        boolean[][] reversed = new boolean[64][64];
        for (int i = 0; i < 64; i++) {
            reversed[i][63 - i] = true;
        }
        int[] match = core.matchFusionIngredients(reversed);
        assertEquals(63, match[0]);
        assertEquals(0, match[63]);
    }

    @Test
    void matrixMustBeSquareWithOneToSixtyFourRows() {
        // Sizes 0 and 65, a short row and a null row are refused, and a null matrix throws
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> core.matchFusionIngredients(new boolean[0][0]));
        assertThrows(IllegalArgumentException.class, () -> core.matchFusionIngredients(new boolean[65][65]));
        assertThrows(IllegalArgumentException.class,
                () -> core.matchFusionIngredients(new boolean[][] {{T, T}, {T}}));
        assertThrows(IllegalArgumentException.class,
                () -> core.matchFusionIngredients(new boolean[][] {{T, T}, null}));
        assertThrows(NullPointerException.class, () -> core.matchFusionIngredients(null));
    }
}

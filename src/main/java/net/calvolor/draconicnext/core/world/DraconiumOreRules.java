package net.calvolor.draconicnext.core.world;

import java.util.function.IntUnaryOperator;

import net.calvolor.draconicnext.api.world.OreRules;

/** Draconium ore drop maths. Pure; no Minecraft types. */
public final class DraconiumOreRules implements OreRules {
    // Base is 3 + random(2); each fortune level adds one more random(3) roll.
    static final int BASE_DUST = 3;
    static final int BASE_DUST_SPREAD = 2;
    static final int BONUS_PER_LEVEL_SPREAD = 3;
    // Caps the per-level rolls for very high fortune levels.
    static final int MAX_FORTUNE_ROLLS = 64;
    static final int BASE_XP = 4;
    static final int BASE_XP_SPREAD = 5;
    static final int XP_PER_FORTUNE = 2;

    private static int checked(int fortune) {
        // Negative fortune is rejected for both dust and experience.
        if (fortune < 0) throw new IllegalArgumentException("Negative fortune level");
        return fortune;
    }

    @Override
    public int draconiumDust(int fortune, IntUnaryOperator randomInt) {
        // Bounds the loop cost. Fortune above the cap adds no further dust.
        int rolls = Math.min(checked(fortune), MAX_FORTUNE_ROLLS);
        int dust = BASE_DUST + randomInt.applyAsInt(BASE_DUST_SPREAD);
        for (int level = 0; level < rolls; level++) {
            dust += randomInt.applyAsInt(BONUS_PER_LEVEL_SPREAD);
        }
        return dust;
    }

    @Override
    public int draconiumExperience(int fortune, IntUnaryOperator randomInt) {
        // Computed in long because 2 * fortune overflows int for very large levels. The result is
        // clamped to Integer.MAX_VALUE.
        long xp = BASE_XP + randomInt.applyAsInt(BASE_XP_SPREAD) + (long) XP_PER_FORTUNE * checked(fortune);
        return (int) Math.min(Integer.MAX_VALUE, xp);
    }
}

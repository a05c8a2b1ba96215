package net.calvolor.draconicnext.common.client.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Number and label formatters, so a value reads the same on every screen.
 *
 * The localised keys are read from the loaded language through {@link #tr}.
 */
public final class Fmt {

    private Fmt() {}

    /** K, M, G, T, P, E shorthand. 1000 based (not 1024) so a 1234567 reading {@code 1.234M}. */
    private static final String[] SUFFIXES = {"", "K", "M", "G", "T", "P", "E"};

    /**
     * Style prefix for labels: reset, dark aqua.
     */
    public static final String LABEL = ChatFormatting.RESET + "" + ChatFormatting.DARK_AQUA;

    /**
     * The readout body: unformatted, gold, italic.
     */
    public static final String VALUE = ChatFormatting.RESET + "" + ChatFormatting.ITALIC + ChatFormatting.GOLD;

    /** Title colour, aqua (0x00FFFF). */
    public static final int TITLE = 0xFFFF;

    /**
     * The localised string for a key, the key itself when the language has no entry for it.
     */
    public static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Exact with thousands separators: {@code 1,234,567}. */
    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Shorthand with three decimals dropped of trailing zeros: {@code 1.234M},
     * {@code 950K}. Below 1000 the real number prints whole: {@code 999}.
     */
    public static String compact(long value) {
        if (value < 0) {
            // Long.MIN_VALUE has no positive counterpart, so Long.MAX_VALUE, one less, is shown
            // instead.
            return "-" + compact(value == Long.MIN_VALUE ? Long.MAX_VALUE : -value);
        }

        int tier = 0;
        long divisor = 1L;

        // Testing value / divisor instead of multiplying divisor first keeps divisor from
        // overflowing. The loop stops at E, the largest tier a long reaches.
        while (tier < SUFFIXES.length - 1 && value / divisor >= 1000L) {
            divisor *= 1000L;
            tier++;
        }

        if (tier == 0) {
            return Long.toString(value);
        }

        BigDecimal scaled = BigDecimal.valueOf(value)
                .divide(BigDecimal.valueOf(divisor), 3, RoundingMode.DOWN)
                .stripTrailingZeros();

        return scaled.toPlainString() + SUFFIXES[tier];
    }

    /**
     * Compact (same tiers) for magnitudes that arrive fractional so sub-1000
     * keeps its decimals.
     */
    public static String compact(double value) {
        // NaN fails this test and the long cast turns it to 0, so it reads 0. At 1000 and above
        // the fraction is dropped: 1234.9 reads 1.234K.
        if (Math.abs(value) < 1000d) {
            return BigDecimal.valueOf(value)
                    .setScale(3, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        }

        return compact((long) value);
    }

    /** A rounded percentage: {@code 50%}. For a fill fraction 0..1. */
    public static String percent(double fraction) {
        // Not guarded like the overload below; Math.round of NaN is 0, giving 0%.
        return Math.round(fraction * 100d) + "%";
    }

    /** A percentage with a fixed number of decimals: {@code percent(0.875, 1)} reads {@code 87.5%}. */
    public static String percent(double fraction, int decimals) {
        // BigDecimal.valueOf rejects NaN and infinity, so those read 0%.
        if (!Double.isFinite(fraction)) {
            return "0%";
        }

        return BigDecimal.valueOf(fraction * 100d)
                .setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString() + "%";
    }

    /** A scalar / multiplier at a fixed number of decimals: {@code decimal(1.23456, 2)} reads {@code 1.23}. */
    public static String decimal(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return "0";
        }

        return BigDecimal.valueOf(value)
                .setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /** Elapsed ingame time as {@code HH:MM:SS.tt} from a tick count, tt being the ticks within the second. */
    public static String clock(long ticks) {
        long seconds = ticks / 20L;
        // Hours wrap at 24, so 25 hours of ticks read 01.
        long hours = (seconds / 3600L) % 24L;
        long minutes = (seconds / 60L) % 60L;
        long secs = seconds % 60L;
        // 1234 ticks are 61 s and 14 ticks: 00:01:01.14.
        long subTicks = ticks % 20L;

        return String.format(Locale.ROOT, "%02d:%02d:%02d.%02d", hours, minutes, secs, subTicks);
    }
}

/*
 * Builds the shared energy and upgrade tooltip lines and pushes them into a tooltip consumer.
 * append writes the energy line and then hands off to upgrades, whose output depends on the
 * replaceable controlDown check. formatNumber shortens the energy figures.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;

/** Shared tooltip lines for energy and upgrades. */
public final class ToolTooltips {
    /** Reports whether the control key is held; reports false until replaced. */
    public static volatile BooleanSupplier controlDown = () -> false;
    private ToolTooltips() {}

    /** Energy line followed by the upgrade readout. */
    public static void append(ItemStack stack, List<ToolUpgrade> available, int capacity, long energy,
            long maxEnergy, Consumer<Component> tooltip) {
        tooltip.accept(Component.translatable("info.draconicnext.gear_energy", formatNumber(energy),
                formatNumber(maxEnergy)).withStyle(ChatFormatting.GRAY));
        upgrades(stack, available, capacity, tooltip);
    }

    /** Lists upgrade levels while control is held, otherwise a hint to hold it; a negative capacity hides the points line. */
    public static void upgrades(ItemStack stack, List<ToolUpgrade> available, int capacity,
            Consumer<Component> tooltip) {
        // With no available upgrades nothing is added, not even the hold-control hint.
        if (available.isEmpty()) return;
        if (!controlDown.getAsBoolean()) {
            tooltip.accept(Component.translatable("upgrade.de.holdCtrlForUpgrades.info", "", "")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.accept(Component.translatable("upgrade.de.upgrades.info").withStyle(ChatFormatting.GOLD));
        for (ToolUpgrade upgrade : available) {
            // The level is clamped to 0..4 only to pick the translation key, so a level of 7 shows
            // the level 4 text. The colour still uses the raw level.
            int level = UpgradableItem.level(stack, upgrade);
            tooltip.accept(Component.literal(" ")
                    .append(Component.translatable("upgrade.de." + upgrade.langKey() + ".name"))
                    .append(": ")
                    .append(Component.translatable("upgrade.level." + Math.clamp(level, 0, 4))
                            .withStyle(level > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (capacity >= 0) tooltip.accept(Component.translatable("upgrade.draconicnext.capacity",
                UpgradableItem.pointsUsed(stack), capacity).withStyle(ChatFormatting.DARK_PURPLE));
    }

    /** Compact magnitudes with SI suffixes (K, M, G, T, P, E). */
    public static String formatNumber(long value) {
        // Values below 1000, including every negative value, are returned unformatted.
        if (value < 1_000L) return String.valueOf(value);
        String[] units = {"K", "M", "G", "T", "P", "E"};
        double scaled = value;
        int unit = -1;
        // Divides by 1000 per step and stops at E, so Long.MAX_VALUE ends as about 9.22 with unit
        // E.
        while (scaled >= 1_000D && unit < units.length - 1) {
            scaled /= 1_000D;
            unit++;
        }
        // Values below 100 keep three significant digits and values from 100 up are rounded to
        // whole numbers. Trailing zeros and a bare dot are then stripped. Examples: 1_234_567
        // gives 1.23M, 1_000 gives 1.00 and then 1K, and 150_000 gives 150K.
        String text = scaled >= 100D ? String.format(Locale.ROOT, "%.0f", scaled)
                : String.format(Locale.ROOT, "%.3g", scaled);
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text + units[unit];
    }
}

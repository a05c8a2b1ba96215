package net.calvolor.draconicnext.common.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/// A snapshot of a player's equipped draconic armor, or null when none is worn.
///
/// Only [DraconicArmorItem] pieces in their own slot take part. Shield points are pooled across the
/// pieces and clamped to each piece's current capacity; the recharge rate is the
/// set's mean shield recovery; energy and capacity are summed.
public final class ArmorSummary {

    /// The equipped stacks and their items, in parallel.
    public final List<ItemStack> stacks = new ArrayList<>();
    public final List<DraconicArmorItem> items = new ArrayList<>();
    public float maxPoints;
    public float points;
    public float meanRecovery;
    public float fireProtection;
    public long energy;
    public long maxEnergy;
    public boolean hasDraconic;

    /**
     * Returns null when no slot holds a matching piece. The loop walks slot indices 0 to 3 of
     * DraconicArmorItem.SLOTS.
     */
    public static ArmorSummary of(final Player player) {
        ArmorSummary summary = null;
        float recovery = 0;
        for (int piece = 0; piece < 4; piece++) {
            final ItemStack stack = player.getItemBySlot(DraconicArmorItem.SLOTS[piece]);
            // A piece counts only when its piece() equals the slot index, so armor in another
            // piece's slot is ignored.
            if (!(stack.getItem() instanceof DraconicArmorItem armor) || armor.piece() != piece) continue;
            if (summary == null) summary = new ArmorSummary();
            summary.stacks.add(stack);
            summary.items.add(armor);
            final float capacity = armor.shieldCapacity(stack);
            // Stored points above the piece's current capacity count only up to that capacity. For
            // example, 300 stored with capacity 256 adds 256.
            summary.points += Math.min(DraconicArmorItem.shield(stack).points(), capacity);
            summary.maxPoints += capacity;
            recovery += armor.recoveryRate(stack);
            // Saturating sums keep energy totals from wrapping negative on overflow.
            summary.energy = saturatingAdd(summary.energy, armor.stored(stack));
            summary.maxEnergy = saturatingAdd(summary.maxEnergy, armor.capacity(stack));
            summary.hasDraconic |= armor.tier() >= 1;
            summary.fireProtection += armor.fireProtection();
        }
        // The list holds at least one stack whenever summary is non-null, so this never divides by
        // zero. Recoveries of 2 and 4 give 3.
        if (summary != null) summary.meanRecovery = recovery / summary.stacks.size();
        return summary;
    }

    /// The equipped item for the [DraconicArmorItem#SLOTS] index, or null.
    public DraconicArmorItem item(final int piece) {
        for (final DraconicArmorItem item : this.items) {
            if (item.piece() == piece) return item;
        }
        return null;
    }

    /// The equipped stack for the [DraconicArmorItem#SLOTS] index, or empty.
    public ItemStack stack(final int piece) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).piece() == piece) return this.stacks.get(i);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Expects b to be non-negative, and caps the sum at Long.MAX_VALUE instead of wrapping.
     */
    private static long saturatingAdd(final long a, final long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}

/*
 * Captures a bow's configured shot settings once through of, then answers whether a player can
 * fire that shot now (cantFire) and spends it (consume). The energy cost is asked of the core
 * armor rules on each call, from damage, speed, explosion, shock and the energy-arrow flag.
 * cantFire and consume both waive arrows for players with infinite materials, for energy arrows
 * and for Infinity-enchanted bows.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;

/// A shot's settings, read from a bow. The energy cost is computed by
/// [net.calvolor.draconicnext.api.armor.ArmorRules].
public record BowShot(float damage, int speedPercent, float explosion, float shock, int zoom, int drawTicks, boolean autoFire, boolean energyArrow) {

    /**
     * Settings are read at call time, so later changes to the bow's configuration do not reach an
     * existing BowShot.
     */
    public static BowShot of(final ItemStack bow) {
        return new BowShot(
                (float) ConfigurableItem.value(bow, "bowArrowDamage"),
                ConfigurableItem.integer(bow, "bowArrowSpeedModifier"),
                (float) ConfigurableItem.value(bow, "bowExplosionPower"),
                (float) ConfigurableItem.value(bow, "bowShockPower"),
                ConfigurableItem.integer(bow, "bowZoomModifier"),
                DraconicBowItem.drawTicks(bow),
                ConfigurableItem.flag(bow, "bowAutoFire"),
                ConfigurableItem.flag(bow, "bowFireArrow"));
    }

    public long energyCost() {
        return DraconicNext.core().armorRules().bowEnergyCost(this.damage, this.speedPercent, this.explosion, this.shock, this.energyArrow);
    }

    /// The reason this shot cannot be fired from `bow` by `player`, or null.
    public String cantFire(final ItemStack bow, final Player player) {
        // The two mode checks run first, so a mismatched setup reports its mode error even when
        // power or arrows are also short. The returned strings are translation keys.
        if (!this.energyArrow && this.shock > 0) return "msg.de.shockWaveForEnergyBoltsOnly.txt";
        if (this.energyArrow && this.explosion > 0) return "msg.de.explosiveNotForEnergyBolts.txt";
        final boolean creative = player.hasInfiniteMaterials();
        // Only a DraconicBowItem has stored energy to compare against; any other item skips the
        // power test.
        if (!creative && bow.getItem() instanceof DraconicBowItem item && energyCost() > item.stored(bow))
            return "msg.de.insufficientPowerToFire.txt";
        if (!this.energyArrow && !creative && !infinite(bow) && !player.getInventory().contains(stack -> stack.is(Items.ARROW)))
            return "msg.de.outOfArrows.txt";
        return null;
    }

    /// Spend this shot from a player bow. Returns true when an arrow was taken
    /// from the inventory.
    public boolean consume(final ItemStack bow, final Player player) {
        // Infinite-materials players spend neither energy nor arrows.
        if (player.hasInfiniteMaterials()) return false;
        if (bow.getItem() instanceof DraconicBowItem item)
            EquipmentEnergy.drain(bow, item.capacity(bow), energyCost());
        // Energy is already drained by this point, so energy arrows and Infinity bows still cost
        // power.
        if (this.energyArrow || infinite(bow)) return false;
        final Inventory inventory = player.getInventory();
        // Takes one arrow from the first slot in index order that holds plain arrows, and returns
        // false if there is none.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            final ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.ARROW)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    public static boolean infinite(final ItemStack bow) {
        // Matches any Infinity enchantment on the bow regardless of its level.
        for (final Holder<Enchantment> enchantment : bow.getEnchantments().keySet()) {
            if (enchantment.is(Enchantments.INFINITY)) return true;
        }
        return false;
    }
}

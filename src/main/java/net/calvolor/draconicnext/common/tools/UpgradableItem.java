package net.calvolor.draconicnext.common.tools;

import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Gear that takes upgrade levels: tools, bows, armor and capacitors. The levels live in the stack's
 * {@link ToolData.Upgrades} component; which upgrades apply, how far and within what point budget is
 * up to the item.
 */
public interface UpgradableItem {
    /** The upgrades this stack can take. */
    Set<ToolUpgrade> validUpgrades(ItemStack stack);

    /** The highest level of the upgrade this stack can reach; 0 when it does not take it. */
    int maxUpgradeLevel(ItemStack stack, ToolUpgrade upgrade);

    /** The upgrade points this stack can spend, or -1 for no point budget. */
    int upgradeBudget(ItemStack stack);

    /** The stack's applied upgrade levels. */
    static ToolData.Upgrades upgrades(ItemStack stack) {
        return stack.getOrDefault(ToolsContent.get().upgrades.get(), ToolData.Upgrades.EMPTY);
    }

    /** The stack's level of one upgrade, 0 when it has none. */
    static int level(ItemStack stack, ToolUpgrade upgrade) {
        return upgrades(stack).level(upgrade);
    }

    /** Sets one upgrade level; a level of 0 removes the upgrade, and no upgrades at all removes the component. */
    static void setLevel(ItemStack stack, ToolUpgrade upgrade, int level) {
        ToolData.Upgrades upgrades = upgrades(stack).with(upgrade, level);
        if (upgrades.levels().isEmpty()) {
            stack.remove(ToolsContent.get().upgrades.get());
        } else {
            stack.set(ToolsContent.get().upgrades.get(), upgrades);
        }
    }

    /** The upgrade points the stack's levels take up: each level costs more than the one before. */
    static int pointsUsed(ItemStack stack) {
        ToolRules rules = DraconicNext.core().toolRules();
        ToolData.Upgrades upgrades = upgrades(stack);
        int points = 0;
        for (ToolUpgrade upgrade : ToolUpgrade.values()) {
            int level = upgrades.level(upgrade);
            if (level > 0) points += rules.upgradePoints(level);
        }
        return points;
    }
}

package net.calvolor.draconicnext.common.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * Creative-tab display variants: the plain stack, a fully charged stack for
 * energy items, and a charged, fully upgraded stack for upgradable ones.
 */
public final class CreativeVariants {

    private CreativeVariants() { }

    /** The plain stack plus any distinct assembled variants. */
    public static List<ItemStack> of(Item item) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack plain = new ItemStack(item);
        out.add(plain);

        if (item instanceof EnergyItem producer) {
            // Each variant works on its own copy, so the plain stack stays unchanged.
            add(out, charged(producer, plain.copy()));

            // showcase returns null when nothing could be raised, and then no upgraded variant is
            // offered.
            if (item instanceof UpgradableItem tool
                    && showcase(tool, plain.copy()) instanceof ItemStack upgraded)
                add(out, charged(producer, upgraded));
        }

        return out;
    }

    /**
     * Greedily raises each valid upgrade, in ordinal order, while its max
     * level and the point budget allow. Returns the stack if anything was
     * raised, null otherwise.
     */
    private static ItemStack showcase(UpgradableItem tool, ItemStack stack) {
        ToolRules rules = DraconicNext.core().toolRules();
        var types = tool.validUpgrades(stack).stream()
                .sorted(Comparator.comparingInt(Enum::ordinal)).toList();
        int budget = tool.upgradeBudget(stack);
        boolean any = false;
        // Passes repeat until one raises nothing, so levels climb one step per type per pass
        // instead of maxing the first type before the next.
        for (boolean raised = true; raised; ) {
            raised = false;
            for (ToolUpgrade type : types) {
                int level = UpgradableItem.level(stack, type);
                if (level >= tool.maxUpgradeLevel(stack, type)) continue;
                // This is the marginal cost of the next level. For example, going from level 1 to
                // 2 costs upgradePoints(2) minus upgradePoints(1).
                int cost = rules.upgradePoints(level + 1) - rules.upgradePoints(level);
                // A negative budget means no point limit.
                if (budget >= 0 && UpgradableItem.pointsUsed(stack) + cost > budget) continue;
                UpgradableItem.setLevel(stack, type, level + 1);
                any = true;
                raised = true;
            }
        }
        return any ? stack : null;
    }

    private static ItemStack charged(EnergyItem producer, ItemStack stack) {
        // Capacity is read after any upgrades are set, so an upgraded stack is charged to its
        // raised capacity.
        long capacity = producer.detachedEnergy(stack).limits().capacity();
        stack.set(DraconicNext.content().portableEnergy.get(),
                CapacitorItem.data(stack).withEnergy(capacity));
        return stack;
    }

    private static void add(List<ItemStack> out, ItemStack stack) {
        // A variant identical in item and components to one already listed is dropped.
        for (ItemStack have : out)
            if (ItemStack.isSameItemSameComponents(have, stack)) return;
        out.add(stack);
    }
}

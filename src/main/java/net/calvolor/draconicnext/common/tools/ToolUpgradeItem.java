/*
 * Defines an item that carries one ToolUpgrade and shows that upgrade's maximum level in its
 * tooltip.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;

/** Upgrade key item for a single tool upgrade. */
public final class ToolUpgradeItem extends Item {
    /**
     * Fixed at construction. ToolsContent creates one such item for each ToolUpgrade value.
     */
    private final ToolUpgrade upgrade;

    public ToolUpgradeItem(Properties properties, ToolUpgrade upgrade) {
        super(properties);
        this.upgrade = upgrade;
    }

    public ToolUpgrade upgrade() { return upgrade; }

    /** Shows the upgrade's maximum level. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("info.draconicnext.upgrade_key", upgrade.maxLevel())
                .withStyle(ChatFormatting.GRAY));
    }
}

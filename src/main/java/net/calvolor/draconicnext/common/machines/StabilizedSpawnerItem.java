/*
 * Block item for the stabilized spawner that describes its stored components in the tooltip. It
 * shows the mob from the soul component, by the entity type's name or by the raw identifier when
 * that type is not registered, and then the tier. It also shows the tier's player requirement and
 * range, whether spawn rules are ignored, and the batch size with the configured interval.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.calvolor.draconicnext.api.machines.MachineRules;

public final class StabilizedSpawnerItem extends BlockItem {
    public StabilizedSpawnerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        MachinesContent content = MachinesContent.get();
        Identifier soul = stack.get(content.mobSoul.get());
        if (soul != null) {
            Component mob = BuiltInRegistries.ENTITY_TYPE.getOptional(soul)
                    .map(type -> type.getDescription())
                    .orElse(Component.literal(soul.toString()));
            tooltip.accept(Component.translatable("msg.spawnerInfo1.txt")
                    .append(": ").append(mob).withStyle(ChatFormatting.GRAY));
        }

        // Items without a tier component show tier 0's rules.
        int tier = stack.getOrDefault(content.spawnerTier.get(), 0);
        MachineRules.SpawnerTier rules = MachinesContent.rules().spawnerTier(tier);
        tooltip.accept(Component.translatable("msg.spawnerInfo4.txt").append(": ")
                .append(Component.translatable("gui.draconicnext.spawner_tier." + tier))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept((rules.requiresPlayer()
                        ? Component.translatable("info.draconicnext.spawner.player", rules.playerRange())
                        : Component.translatable("info.draconicnext.spawner.no_player"))
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("msg.spawnerInfo3.txt").append(": ")
                .append(Component.translatable(rules.ignoreSpawnRules() ? "gui.yes" : "gui.no"))
                .withStyle(ChatFormatting.DARK_GRAY));
        // The interval is halved, rounded and divided by 10, i.e. divided by 20 to one decimal
        // place: 300 gives 15.0 and 255 gives 12.8. The list index is clamped to 0–3, while the
        // rules lookup and translation key use the raw tier.
        tooltip.accept(Component.translatable("info.draconicnext.spawner.batch", rules.batch(),
                Math.round(MachinesContent.config().spawnerIntervals().get(Math.clamp(tier, 0, 3)) / 2.0) / 10.0)
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}

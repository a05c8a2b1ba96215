package net.calvolor.draconicnext.common.machines;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A mob's soul, dropped by mobs killed by a player with a reaper weapon ({@link SoulHooks}). The
 * mob type is kept in the {@code mob_soul} component. Used on a stabilized spawner it sets the
 * spawner's mob.
 */
public final class MobSoulItem extends Item {

    public MobSoulItem(Item.Properties properties) {
        super(properties);
    }

    /** The soul's mob type; a soul without a known type holds a pig. Never null. */
    public static EntityType<?> entityType(ItemStack stack) {
        Identifier id = stack.get(MachinesContent.get().mobSoul.get());
        return id == null ? EntityTypes.PIG : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(EntityTypes.PIG);
    }

    @Override
    public Component getName(ItemStack stack) {
        return entityType(stack).getDescription().copy().append(" ").append(super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        if (flag.isAdvanced()) {
            tooltip.accept(Component.literal(BuiltInRegistries.ENTITY_TYPE.getKey(entityType(stack)).toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}

/*
 * An item that starts a ritual when used on a block. On the server it asks the entity's placement
 * check first; if that fails, it sends the player a red message for the reason and returns FAIL.
 * If it passes, it spawns the entity just above the clicked block and uses up one item. The
 * tooltip adds two fixed translated lines.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

public final class EnderEnergyManipulatorItem extends Item {

    public EnderEnergyManipulatorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clients report success without acting, and the server alone validates and spawns.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        var placement = EnderEnergyManipulatorEntity.placement(level, context.getClickedPos());
        if (placement != EnderEnergyManipulatorEntity.Placement.OK) {
            if (player != null) {
                String key = switch (placement) {
                    case RUNNING -> "info.de.ender_energy_manipulator.running.msg";
                    case NO_DRAGON -> "info.de.ender_energy_manipulator.dead.msg";
                    // OK has already returned above, so this default only ever covers LOCATION.
                    default -> "info.de.ender_energy_manipulator.location.msg";
                };
                player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }
        EnderEnergyManipulatorEntity entity =
                TransportContent.get().manipulatorEntity.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null) return InteractionResult.FAIL;
        BlockPos pos = context.getClickedPos();
        // The entity starts 0.2 above the clicked block's top face at its centre; its first server
        // tick records this as the start of its rise.
        entity.setPos(pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        ItemStack held = context.getItemInHand();
        // consume goes through the player, while a use with no player simply shrinks the stack.
        if (player != null) held.consume(1, player);
        else held.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.accept(Component.translatable("info.de.ender_energy_manipulator.info.txt"));
        tooltip.accept(Component.translatable("info.de.ender_energy_manipulator.info2.txt"));
    }
}

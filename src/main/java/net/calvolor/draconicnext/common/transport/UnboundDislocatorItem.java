/*
 * Replaces itself on use with Bound Dislocators carrying a BoundLink component, choosing the mode
 * from the flag given at registration.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Unbound dislocator. Using it creates a linked pair of Bound Dislocators or, in player mode,
 * a single Bound Dislocator linked to the user.
 */
public final class UnboundDislocatorItem extends Item {
    private final boolean player;

    public UnboundDislocatorItem(Properties properties, boolean player) {
        super(properties);
        this.player = player;
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        // The client only reports success; the server performs the swap and the result reaches the
        // client through normal inventory syncing.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        TransportContent content = TransportContent.get();
        if (player) {
            ItemStack bound = new ItemStack(content.boundDislocator.get());
            // Player mode links the new dislocator to the user's UUID and current name.
            bound.set(content.boundLink.get(), BoundLink.player(user.getUUID(), user.getName().getString()));
            user.setItemInHand(hand, bound);
        } else {
            // The pair shares one random UUID and differs in index: 0 replaces the item in hand, 1
            // goes to the inventory.
            UUID uuid = UUID.randomUUID();
            ItemStack anchor = new ItemStack(content.boundDislocator.get());
            ItemStack summon = new ItemStack(content.boundDislocator.get());
            anchor.set(content.boundLink.get(), new BoundLink(uuid, 0, ""));
            summon.set(content.boundLink.get(), new BoundLink(uuid, 1, ""));
            user.setItemInHand(hand, anchor);
            // When the inventory has no room, the second dislocator is dropped at the player so it
            // is not lost.
            if (!user.getInventory().add(summon)) user.drop(summon, false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip key depends on the mode, so each variant describes what using it will
        // create.
        tooltip.accept(Component.translatable(player
                        ? "info.de.bound_dislocator.click_to_link_self"
                        : "info.de.bound_dislocator.click_to_link")
                .withStyle(ChatFormatting.GREEN));
    }
}

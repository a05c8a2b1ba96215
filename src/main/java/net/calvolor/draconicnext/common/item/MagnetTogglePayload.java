/*
 * Defines an empty network message whose server-side handler switches every magnet in the player's
 * inventory on or off. It carries no data, so its codec always yields one fixed instance, and each
 * magnet is flipped from its own current state rather than set to a shared value.
 */
package net.calvolor.draconicnext.common.item;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;

/** Toggles every magnet in the player's inventory. */
public record MagnetTogglePayload() implements CustomPacketPayload {
    public static final Type<MagnetTogglePayload> TYPE =
            new Type<>(DraconicNext.id("toggle_magnets"));
    /**
     * A unit codec writes nothing and decodes to this same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MagnetTogglePayload> STREAM_CODEC =
            StreamCodec.unit(new MagnetTogglePayload());

    @Override public Type<MagnetTogglePayload> type() { return TYPE; }

    /** Flips each magnet in the inventory and reports its new state. */
    public void handle(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Walks every inventory container slot, not only the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof MagnetItem)) continue;
            // Each stack flips independently, so one magnet on and one off become off and on.
            boolean now = !MagnetItem.enabled(stack);
            stack.set(DraconicNext.content().magnetEnabled.get(), now);
            // The true flag sends the message to the action bar; one message is sent per magnet
            // found.
            player.sendSystemMessage(Component.translatable(
                    "chat.item_dislocator_" + (now ? "activate" : "deactivate") + ".msg"), true);
        }
    }
}

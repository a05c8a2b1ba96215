/*
 * Links two crystal nodes with two uses on blocks. The first use, or any sneaking use, stores the
 * clicked node's dimension and position on the stack. A later use on another node asks the core to
 * link the stored origin to it. Uses on blocks that are not nodes go to the wireless device
 * handler.
 */
package net.calvolor.draconicnext.common.item;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.wireless.CrystalNode;
import net.calvolor.draconicnext.common.wireless.WirelessLinking;

/** Links crystal nodes: one use selects an origin node, the next links it to the clicked node. */
public final class CrystalBinderItem extends Item {

    public CrystalBinderItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Fails when there is no player or the player may not interact at the clicked position.
        if (context.getPlayer() == null || !level.mayInteract(context.getPlayer(), context.getClickedPos()))
            return InteractionResult.FAIL;
        CrystalNode clicked = CrystalNode.of(level.getBlockEntity(context.getClickedPos()));
        // Hands blocks that are not nodes to the shared wireless handler, and returns its result.
        if (clicked == null) return WirelessLinking.useOnDevice(context);
        // The client reports success without changing the stack. The server does the selection and
        // linking.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = context.getItemInHand();
        DataComponentType<GlobalPos> binderTarget = DraconicNext.content().binderTarget.get();
        GlobalPos selected = stack.get(binderTarget);
        // Sneaking always re-selects the clicked node, replacing any earlier origin.
        if (context.getPlayer().isShiftKeyDown() || selected == null) {
            stack.set(binderTarget, GlobalPos.of(level.dimension(), context.getClickedPos()));
            if (context.getPlayer() instanceof ServerPlayer server)
                server.sendSystemMessage(Component.translatable("message.draconicnext.binder_selected"), true);
            return InteractionResult.SUCCESS;
        }

        // The origin must be in the same dimension, in a loaded chunk, and interactable. Otherwise
        // the use fails and the stored origin is kept.
        if (!selected.dimension().equals(level.dimension()) || !level.hasChunkAt(selected.pos())
                || !level.mayInteract(context.getPlayer(), selected.pos())) return InteractionResult.FAIL;
        CrystalNode origin = CrystalNode.of(level.getBlockEntity(selected.pos()));
        // The stored position no longer holds a node, so the selection is cleared and the next use
        // starts over.
        if (origin == null) {
            stack.remove(binderTarget);
            return InteractionResult.FAIL;
        }
        boolean changed = DraconicNext.core().linkRelays(origin.controller(), clicked.controller());
        // Both nodes are told about the change only when the link state actually changed.
        if (changed) { origin.linksChanged(); clicked.linksChanged(); }
        if (context.getPlayer() instanceof ServerPlayer server)
            server.sendSystemMessage(Component.translatable(changed
                    ? "message.draconicnext.binder_changed" : "message.draconicnext.binder_failed"), true);
        return changed ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}

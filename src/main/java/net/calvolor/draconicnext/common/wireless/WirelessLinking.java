/*
 * Handles a crystal binder used on a block entity that is not a crystal. It toggles the clicked
 * face as a wireless receiver of the crystal stored in the binder's target component. The checks
 * run in order: a player, a stored target and a device must exist; the target must be in the same
 * dimension and loaded; a wireless crystal must be at the target. Any failure returns `PASS`. The
 * client then stops with `SUCCESS`. The server checks interaction rights at both positions,
 * toggles the receiver, syncs the crystal when the link set changed, and reports the result on the
 * action bar.
 */
package net.calvolor.draconicnext.common.wireless;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;

/** Binder use on a device: toggles the clicked face as a receiver of the selected wireless crystal. */
public final class WirelessLinking {
    private WirelessLinking() {
    }

    public static InteractionResult useOnDevice(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        GlobalPos selected = context.getItemInHand().get(DraconicNext.content().binderTarget.get());
        BlockEntity device = level.getBlockEntity(context.getClickedPos());
        // Crystals are never accepted as wireless receivers, matching the check in the crystal's
        // server tick.
        if (player == null || selected == null || device == null || CrystalNode.of(device) != null) {
            return InteractionResult.PASS;
        }
        if (!selected.dimension().equals(level.dimension()) || !level.hasChunkAt(selected.pos())) {
            return InteractionResult.PASS;
        }
        if (!(level.getBlockEntity(selected.pos()) instanceof WirelessCrystalBlockEntity crystal)) {
            return InteractionResult.PASS;
        }
        // The client only confirms the use; the server decides the outcome.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!level.mayInteract(player, selected.pos()) || !level.mayInteract(player, context.getClickedPos())) {
            return InteractionResult.FAIL;
        }
        var result = crystal.controller().toggleReceiver(CrystalBlockEntity.grid(context.getClickedPos()),
                context.getClickedFace().get3DDataValue());
        // Only linking and unlinking change the receiver set, so only they need a save and client
        // update.
        if (result == WirelessCrystalController.ReceiverLink.LINKED
                || result == WirelessCrystalController.ReceiverLink.UNLINKED) {
            crystal.linksChanged();
        }
        // The switch covers all five link results, and each maps to its own message key.
        String key = switch (result) {
            case LINKED -> "eNet.de.devicesLinked.info";
            case UNLINKED -> "eNet.de.linkBroken.info";
            case LIMIT_REACHED -> "eNet.de.maxReceivers.info";
            case OUT_OF_RANGE -> "eNet.de.thisRangeLimit.info";
            case INVALID -> "eNet.de.deviceInvalid.info";
        };
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.translatable(key), true);
        }
        // Limit, range and invalid-device results all return `FAIL`.
        return result == WirelessCrystalController.ReceiverLink.LINKED || result
                == WirelessCrystalController.ReceiverLink.UNLINKED ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}

/*
 * Provides the control menu for crystal blocks. On the server, open builds it with the crystal's
 * position. Each broadcastChanges builds a flow snapshot and sends it to the viewing player when
 * it differs from the last one sent, and also every 40 calls anyway. The client instance has no
 * position. It stores each received payload through accept and exposes it through view. Button
 * clicks come in as integer ids that encode clearing or unlinking by index. They change the
 * crystal's controller, and unlinking also removes the link from the loaded other end.
 */
package net.calvolor.draconicnext.common.wireless;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessReceiver;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalRelayBlock;

/** Shared control menu for wireless, relay and IO crystal blocks. */
public final class CrystalMenu extends AbstractContainerMenu {
    /**
     * Clear ids are 0 and 1. An unlink id is 1000 plus the link index, so 1002 unlinks the third
     * link. Receiver ids start at 2000 in the same way.
     */
    public static final int CLEAR_LINKS = 0;
    public static final int CLEAR_RECEIVERS = 1;
    public static final int UNLINK = 1_000;
    public static final int UNLINK_RECEIVER = 2_000;

    private final BlockPos pos;
    private final Player player;
    private CrystalFlowPayload last;
    private int sinceSent;
    /**
     * On the client this holds the latest payload, or EMPTY until one arrives.
     */
    private CrystalFlowPayload view = CrystalFlowPayload.EMPTY;

    public CrystalMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    /**
     * A null pos marks the client-side copy, and every block lookup then gives null.
     */
    private CrystalMenu(int id, Inventory inv, BlockPos pos) {
        super(WirelessContent.get().menu.get(), id);
        this.pos = pos;
        this.player = inv.player;
    }

    public static void open(ServerPlayer player, BlockPos pos, Component title) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return title;
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player opener) {
                return new CrystalMenu(id, inv, pos.immutable());
            }
        });
    }

    public static Component title(String type, int tier) {
        return Component.translatable("block.draconicnext.energy_crystal." + type + "." + WirelessContent.TIERS[tier]);
    }

    public CrystalFlowPayload view() {
        return this.view;
    }

    public void accept(CrystalFlowPayload payload) {
        this.view = payload;
    }

    private BlockEntity crystal() {
        // Returns null for an unloaded chunk instead of reading the block, so the menu never
        // forces a chunk to load.
        return this.pos == null || !this.player.level().hasChunkAt(this.pos) ? null : this.player.level().getBlockEntity(this.pos);
    }

    private CrystalNode node() {
        return CrystalNode.of(crystal());
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while a crystal node exists and the player is within 8 blocks (squared distance
        // 64) of the block centre. With no position the node check fails first, so atCenterOf is
        // never reached.
        return node() != null && player.distanceToSqr(Vec3.atCenterOf(this.pos)) <= 64.0D;
    }

    private CrystalFlowPayload snapshot() {
        BlockEntity crystal = crystal();
        CrystalNode node = CrystalNode.of(crystal);
        if (node == null) {
            return CrystalFlowPayload.EMPTY;
        }

        List<BlockPos> links = new ArrayList<>();
        List<Long> linkRates = new ArrayList<>();
        for (GridPosition link : node.controller().links()) {
            links.add(CrystalBlockEntity.blockPos(link));
            // Relay and wireless crystals report their per-link transfer, and any other node
            // reports 0. This keeps linkRates the same length as links.
            linkRates.add(crystal instanceof CrystalBlockEntity relay ? relay.linkTransfer(link)
                    : crystal instanceof WirelessCrystalBlockEntity wireless ? wireless.linkTransfer(link) : 0L);
        }
        List<BlockPos> receivers = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        List<Long> outputRates = new ArrayList<>();
        boolean wireless = crystal instanceof WirelessCrystalBlockEntity;
        boolean input = false;
        // Only wireless crystals have receivers and an input mode, so the other types send empty
        // receiver lists.
        if (crystal instanceof WirelessCrystalBlockEntity device) {
            WirelessCrystalController controller = device.controller();
            input = controller.inputMode();
            for (WirelessReceiver receiver : controller.receivers()) {
                receivers.add(CrystalBlockEntity.blockPos(receiver.position()));
                sides.add(receiver.side());
                outputRates.add(controller.averageTransfer(receiver.position()));
            }
        }
        return new CrystalFlowPayload(this.containerId, this.pos, wireless, input, links, linkRates, receivers, sides, outputRates);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Snapshots are built only on the server and only for a menu with a position.
        if (!(this.player instanceof ServerPlayer serverPlayer) || this.pos == null) {
            return;
        }
        CrystalFlowPayload current = snapshot();
        // Record equality compares every component, including list contents. sinceSent counts only
        // the unchanged calls, so an unchanged snapshot is still resent every 40th call.
        if (!current.equals(this.last) || ++this.sinceSent >= 40) {
            this.last = current;
            this.sinceSent = 0;
            DraconicNext.platform().sendToPlayer(serverPlayer, current);
        }
    }

    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        // Clearing last makes the following broadcast always send, since no snapshot equals null.
        this.last = null;
        broadcastChanges();
    }

    /** Handles the clear and unlink buttons; unlinking also removes the link from the other end when it is loaded. */
    @Override
    public boolean clickMenuButton(Player player, int action) {
        BlockEntity crystal = crystal();
        CrystalNode node = CrystalNode.of(crystal);
        // Rejects the click unless the crystal exists, the player is a server player in range, and
        // the player may build and interact at the crystal.
        if (node == null || !(player instanceof ServerPlayer)
                || !stillValid(player) || !player.mayBuild()
                || !player.level().mayInteract(player, this.pos)) {
            return false;
        }

        CrystalController controller = node.controller();
        if (action == CLEAR_LINKS) {
            // Iterates over a copy, because unlink removes entries from the live list.
            for (GridPosition link : List.copyOf(controller.links())) {
                unlink(node, link);
            }
        } else if (action >= UNLINK && action < UNLINK + controller.links().size()) {
            unlink(node, controller.links().get(action - UNLINK));
        } else if (crystal instanceof WirelessCrystalBlockEntity wireless && action == CLEAR_RECEIVERS) {
            wireless.controller().clearReceivers();
        } else if (crystal instanceof WirelessCrystalBlockEntity wireless
                && action >= UNLINK_RECEIVER
                && action < UNLINK_RECEIVER + wireless.controller().receivers().size()) {
            wireless.controller().removeReceiver(
                    wireless.controller().receivers().get(action - UNLINK_RECEIVER).position());
        } else {
            return false;
        }
        // Every accepted action ends with one linksChanged on this crystal. Rejected ids return
        // false before it.
        node.linksChanged();
        return true;
    }

    /**
     * Removes the local link first. The reverse link is removed only if the target chunk is
     * loaded, otherwise the other crystal keeps its entry.
     */
    private void unlink(CrystalNode node, GridPosition target) {
        node.controller().removeLink(target);
        BlockPos targetPos = CrystalBlockEntity.blockPos(target);
        if (!this.player.level().hasChunkAt(targetPos)) {
            return;
        }
        CrystalNode other = CrystalNode.of(this.player.level().getBlockEntity(targetPos));
        // The other crystal is notified only when it actually held a link back to this one.
        if (other != null && other.controller().removeLink(node.controller().position())) {
            other.linksChanged();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public static String type(BlockEntity crystal) {
        if (crystal instanceof WirelessCrystalBlockEntity) {
            return "wireless";
        }
        // A relay block whose direct() is true counts as crystal_io. Any other relay, or a null
        // entity, counts as relay.
        return crystal != null && crystal.getBlockState().getBlock() instanceof CrystalRelayBlock relay && relay.direct()
                ? "crystal_io" : "relay";
    }
}

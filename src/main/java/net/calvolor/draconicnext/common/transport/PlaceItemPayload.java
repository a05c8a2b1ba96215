/*
 * Carries no data: handle rebuilds everything on the server from the sender's own raycast and held
 * items. It first tries to insert into a placed item block at the clicked spot, then at the spot
 * in front of the clicked face, and stops there if one exists. Otherwise it places a new block on
 * that adjacent spot, only if the spot is air, interactable, usable with the held item and inside
 * the border and build height, and then inserts. The hand is written back after insertion, since
 * insert changes the held stack.
 */
package net.calvolor.draconicnext.common.transport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.calvolor.draconicnext.common.DraconicNext;

/** Client → server: place one held item as a decorative {@link PlacedItemBlock}.
 *  The server re-raycasts from the player's own position, so clients cannot place
 *  beyond reach or where they may not build. */
public record PlaceItemPayload() implements CustomPacketPayload {

    /**
     * One shared instance is enough because the payload has no fields.
     */
    public static final PlaceItemPayload INSTANCE = new PlaceItemPayload();

    public static final Type<PlaceItemPayload> TYPE = new Type<>(DraconicNext.id("place_item"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceItemPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<PlaceItemPayload> type() {
        return TYPE;
    }

    public static void handle(PlaceItemPayload payload, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild()) return;
        // The pick ignores fluids, so a player looking through water targets the block behind it.
        if (!(player.pick(player.blockInteractionRange(), 1f, false) instanceof BlockHitResult hit)) return;
        // A miss still comes back as a BlockHitResult, so its type must be checked as well.
        if (hit.getType() != HitResult.Type.BLOCK) return;

        // Use the main hand unless it is empty.
        var hand = player.getMainHandItem().isEmpty()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return;

        ServerLevel level = player.level();
        BlockPos clicked = hit.getBlockPos();
        BlockPos target = clicked.relative(hit.getDirection());

        // Insert into an existing placed item block at the clicked or adjacent spot.
        for (BlockPos spot : new BlockPos[]{clicked, target}) {
            if (level.getBlockEntity(spot) instanceof PlacedItemBlockEntity placed
                    && level.mayInteract(player, spot)) {
                if (placed.insert(held)) {
                    player.setItemInHand(hand, held.isEmpty() ? ItemStack.EMPTY : held);
                }
                // Returns whether or not insertion took the item, so a full placed block never
                // leads to a second block beside it.
                return;
            }
        }

        if (!level.getBlockState(target).isAir() || !level.mayInteract(player, target)) return;
        if (!player.mayUseItemAt(target, hit.getDirection(), held)) return;
        if (!level.getWorldBorder().isWithinBounds(target) || level.isOutsideBuildHeight(target)) return;

        BlockState placedState = TransportContent.get().placedItem.get().defaultBlockState()
                .setValue(PlacedItemBlock.FACING, hit.getDirection().getOpposite());
        // If the block cannot be set, the method stops before anything is taken from the player.
        if (!level.setBlock(target, placedState, Block.UPDATE_ALL)) return;
        if (level.getBlockEntity(target) instanceof PlacedItemBlockEntity placed) {
            placed.insert(held);
            player.setItemInHand(hand, held.isEmpty() ? ItemStack.EMPTY : held);
        }
    }
}

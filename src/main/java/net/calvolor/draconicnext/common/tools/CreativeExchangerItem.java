package net.calvolor.draconicnext.common.tools;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The creative exchanger. Sneak-use on a block picks that block (its exact state); sneak-use in the air
 * forgets it, which is "Clear Mode". Use on a block swaps it, and every block of the same kind exposed on
 * the same face within the configured area, for the picked block, or removes them in clear mode. Nothing
 * is consumed and nothing drops.
 */
public final class CreativeExchangerItem extends Item implements ConfigurableItem {

    /** Largest area radius: 0 = 1x1 up to 5 = 11x11. */
    private static final int MAX_RADIUS = 5;

    public CreativeExchangerItem(Properties properties) {
        super(properties);
    }

    @Override
    public List<ToolField> fields(ItemStack stack) {
        // The only setting is the area radius, 0 to MAX_RADIUS, stored under "digAOE" and read
        // back in exchange.
        return List.of(ToolField.aoe("digAOE", MAX_RADIUS));
    }

    /** The picked block, or null in clear mode. */
    public static BlockState chosen(ItemStack stack) {
        BlockState state = stack.get(ToolsContent.get().exchangerBlock.get());
        // A stored air state means clear mode, the same as no component at all.
        return state == null || state.isAir() ? null : state;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState clicked = level.getBlockState(pos);
        if (clicked.isAir()) {
            return InteractionResult.PASS;
        }

        // Sneak-use picks the clicked state. Only the server writes it and sends the message; both
        // sides return SUCCESS.
        if (player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer server) {
                stack.set(ToolsContent.get().exchangerBlock.get(), clicked);
                server.sendOverlayMessage(describe(stack));
            }
            return InteractionResult.SUCCESS;
        }

        BlockState chosen = chosen(stack);
        // Nothing to swap when the clicked state is already the picked one. In clear mode chosen
        // is null, so this never matches.
        if (clicked.equals(chosen)) {
            return InteractionResult.PASS;
        }
        // The world is changed on the server only.
        if (!level.isClientSide()) {
            exchange(level, player, stack, pos, context.getClickedFace(), clicked, chosen);
        }
        return InteractionResult.SUCCESS;
    }

    /** Sneak-use in the air switches to clear mode. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            stack.remove(ToolsContent.get().exchangerBlock.get());
            server.sendOverlayMessage(describe(stack));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Swaps the clicked block and, across the square of the configured radius in the plane of the clicked
     * face, every block of the same kind whose clicked-side neighbour is open. Air replaces them when
     * nothing is picked.
     */
    private static void exchange(Level level, Player player, ItemStack stack, BlockPos origin, Direction face,
            BlockState clicked, BlockState chosen) {
        int radius = ConfigurableItem.integer(stack, "digAOE");
        // The axis of the clicked face gets radius 0, so the square lies in that face's plane.
        // Example: radius 2 on a top face spans x and z from -2 to 2 at one y, which is 25
        // positions.
        int rx = face.getAxis() == Direction.Axis.X ? 0 : radius;
        int ry = face.getAxis() == Direction.Axis.Y ? 0 : radius;
        int rz = face.getAxis() == Direction.Axis.Z ? 0 : radius;

        int changed = 0;
        for (BlockPos cursor : BlockPos.betweenClosed(origin.offset(-rx, -ry, -rz), origin.offset(rx, ry, rz))) {
            BlockPos target = cursor.immutable(); // betweenClosed hands out a mutable cursor
            BlockState state = level.getBlockState(target);
            // Any state of the clicked block's kind is swapped, not only the exact clicked state.
            // Positions already holding the picked state are skipped.
            if (!state.is(clicked.getBlock()) || state.equals(chosen)) {
                continue;
            }
            // Only the exposed surface: the aimed block itself, or one with open space on the clicked side.
            if (!target.equals(origin) && !level.getBlockState(target.relative(face)).canBeReplaced()) {
                continue;
            }
            if (!level.mayInteract(player, target) || !player.mayUseItemAt(target, face, stack)) {
                continue;
            }
            // Unbreakable blocks stay put outside creative.
            if (state.getDestroySpeed(level, target) < 0.0F && !player.getAbilities().instabuild) {
                continue;
            }
            if (chosen == null) {
                level.removeBlock(target, false);
            } else {
                // A picked state that cannot survive at the target is not placed, and the position
                // is not counted.
                if (!chosen.canSurvive(level, target)) {
                    continue;
                }
                level.setBlock(target, chosen, Block.UPDATE_ALL);
            }
            changed++;
        }

        // One sound or particle burst at the origin covers the whole area, and none plays when
        // nothing changed.
        if (changed > 0) {
            if (chosen == null) {
                // Break particles and sound of what was cleared.
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, origin, Block.getId(clicked));
            } else {
                SoundType sound = chosen.getSoundType();
                // Volume sits halfway between the sound's own volume and 1.0, e.g. 0.6 becomes
                // 0.8. Pitch is lowered to 80%.
                level.playSound(null, origin, sound.getPlaceSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
        }
    }

    /** "Block: name" for a picked block, "Clear Mode" otherwise; the wording of the HUD. */
    private static Component describe(ItemStack stack) {
        BlockState chosen = chosen(stack);
        return chosen == null
                ? Component.literal("Clear Mode").withStyle(ChatFormatting.DARK_RED)
                : Component.literal("Block: ").withStyle(ChatFormatting.GREEN)
                        .append(chosen.getBlock().getName().withStyle(ChatFormatting.GOLD));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(describe(stack));
    }
}

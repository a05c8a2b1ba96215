package net.calvolor.draconicnext.common.tools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Right click actions for tools: flattening paths and tilling farmland. */
final class ToolActions {

    // Utility class
    private ToolActions() {
    }

    /**
     * Flattens grass into paths like a shovel does, across the configured area, clearing the block above to make room. Spends the stored power normally.
     */
    static InteractionResult flatten(ToolItem tool, UseOnContext ctx) {
        // Uses without a player return PASS and change nothing.
        Player player = ctx.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();

        // The aimed block is always flattened; sneaking skips the surrounding area.
        if (!flattenBlock(tool, stack, player, level, pos, face)) {
            // If the aimed block is already a path, the area pass still runs, so clicking an
            // existing path flattens the blocks around it.
            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.DIRT_PATH)) {
                return InteractionResult.FAIL;
            }
        }

        if (player.isShiftKeyDown()) {
            return InteractionResult.SUCCESS;
        }

        // The radius is square and on the clicked layer only. Example: 2 covers a 5x5 area at the
        // clicked Y.
        int aoe = ConfigurableItem.integer(stack, "digAOE");
        for (BlockPos next : BlockPos.betweenClosed(pos.offset(-aoe, 0, -aoe), pos.offset(aoe, 0, aoe))) {
            if (next.equals(pos)) {
                continue;
            }

            // betweenClosed reuses one mutable position between iterations, so a fixed copy is
            // taken before passing it on.
            BlockPos target = next.immutable();
            if (!level.isEmptyBlock(target) && level.getBlockState(target.above()).canBeReplaced()) {
                // Each block pays operationCost separately. Once the tool runs out of power, the
                // remaining blocks are skipped by the power check in flattenBlock.
                flattenBlock(tool, stack, player, level, target, face);
            }
        }

        return InteractionResult.SUCCESS;
    }

    /** Flattens a single block. Returns whether it did. */
    private static boolean flattenBlock(ToolItem tool, ItemStack stack, Player player, Level level, BlockPos pos, Direction face) {
        // Players with instabuild can use the tool without stored power.
        if (!tool.powered(stack) && !player.getAbilities().instabuild) {
            return false;
        }

        if (!player.mayUseItemAt(pos, face, stack) || !level.mayInteract(player, pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // Clicking the underside never flattens. Only grass blocks turn into paths.
        if (face == Direction.DOWN || !state.is(Blocks.GRASS_BLOCK)) {
            return false;
        }

        // Called on both sides. Level.playSound with a player plays locally on the client and goes
        // to other players from the server.
        playSound(level, player, pos, SoundEvents.SHOVEL_FLATTEN);

        // Block changes and power spending happen only on the server.
        if (!level.isClientSide()) {
            // A path needs open space above, so the obstructing block is removed.
            if (!level.isEmptyBlock(pos.above())) {
                level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }

            level.setBlock(pos, Blocks.DIRT_PATH.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            tool.spend(stack, tool.operationCost());
        }

        return true;
    }

    /**
     * Tills dirt like a hoe does, across the configured area. With {@code landFill} it also fills open gaps with dirt from the inventory and clears
     * soil or replaceable blocks sitting above.
     */
    static InteractionResult till(ToolItem tool, UseOnContext ctx) {
        Player player = ctx.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();

        // As with flatten, an aimed block that is already farmland still lets the area pass run.
        if (!tillBlock(tool, stack, player, level, pos, face)) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.FARMLAND)) {
                return InteractionResult.FAIL;
            }
        }

        if (player.isShiftKeyDown()) {
            return InteractionResult.SUCCESS;
        }

        int aoe = ConfigurableItem.integer(stack, "digAOE");
        boolean landFill = ConfigurableItem.flag(stack, "landFill");
        for (BlockPos next : BlockPos.betweenClosed(pos.offset(-aoe, 0, -aoe), pos.offset(aoe, 0, aoe))) {
            if (next.equals(pos)) {
                continue;
            }

            BlockPos target = next.immutable();

            // Without land fill we only touch solid ground with an open block above.
            if (!landFill && (level.isEmptyBlock(target) || !level.isEmptyBlock(target.above()))) {
                continue;
            }

            // Land fill runs only on the server and only where the player may build. It runs
            // before tilling so that dirt placed here can be tilled in the same pass.
            if (!level.isClientSide() && landFill && level.mayInteract(player, target) && player.mayUseItemAt(target, Direction.UP, stack)) {
                landFill(level, player, target);
            }

            // tillBlock still needs an empty block above. Land fill may have cleared it just
            // before this call.
            tillBlock(tool, stack, player, level, target, face);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Places dirt in an open space on solid ground and clears soil or replaceable blocks directly above it.
     */
    private static void landFill(Level level, Player player, BlockPos pos) {
        BlockState target = level.getBlockState(pos);
        boolean openSpace = target.isAir() || target.canBeReplaced();
        // A block below counts as support if its top face is sturdy. Farmland below is accepted
        // explicitly as well.
        boolean supported = level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP) || level.getBlockState(pos.below()).is(Blocks.FARMLAND);

        // Because of short-circuiting, dirt is taken from the inventory only when the spot is open
        // and supported, and never from instabuild players.
        if (openSpace && supported && (player.getAbilities().instabuild || consumeDirt(player))) {
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        }

        BlockState above = level.getBlockState(pos.above());
        BlockState aboveAbove = level.getBlockState(pos.above(2));
        boolean soil = above.is(Blocks.DIRT) || above.is(Blocks.GRASS_BLOCK) || above.is(Blocks.FARMLAND);

        // Soil above is returned to the player as a dirt item; replaceable blocks are just removed.
        if (!above.isAir() && (soil || above.canBeReplaced()) && (aboveAbove.isAir() || aboveAbove.canBeReplaced())) {
            if (soil) {
                // The dirt item is dropped at the player's position, not at the cleared block.
                level.addFreshEntity(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), new ItemStack(Items.DIRT)));
            }
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean consumeDirt(Player player) {
        Inventory inventory = player.getInventory();
        // Takes one dirt from the first matching slot in inventory order.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Items.DIRT)) {
                inventory.removeItem(slot, 1);
                return true;
            }
        }
        return false;
    }

    /** Tills a single block like a hoe would. Returns whether it did. */
    private static boolean tillBlock(ToolItem tool, ItemStack stack, Player player, Level level, BlockPos pos, Direction face) {
        if (!tool.powered(stack) && !player.getAbilities().instabuild) {
            return false;
        }

        if (!player.mayUseItemAt(pos, face, stack) || !level.mayInteract(player, pos)) {
            return false;
        }

        if (face == Direction.DOWN || !level.isEmptyBlock(pos.above())) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        BlockState tilled = null;

        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT_PATH) || state.is(Blocks.DIRT)) {
            tilled = Blocks.FARMLAND.defaultBlockState();
        } else if (state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)) {
            tilled = Blocks.DIRT.defaultBlockState();
        }

        if (tilled == null) {
            return false;
        }

        playSound(level, player, pos, SoundEvents.HOE_TILL);

        if (!level.isClientSide()) {
            level.setBlock(pos, tilled, Block.UPDATE_ALL_IMMEDIATE);
            tool.spend(stack, tool.operationCost());
        }

        return true;
    }

    private static void playSound(Level level, Player player, BlockPos pos, SoundEvent sound) {
        level.playSound(player, pos, sound, SoundSource.BLOCKS, 1, 1);
    }

}

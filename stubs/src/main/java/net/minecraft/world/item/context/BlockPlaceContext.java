// Stand-in for Minecraft's BlockPlaceContext (not served here): only what Draconic Next calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placing a block: the clicked block's neighbour on the clicked face is where it goes. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPos getClickedPos() {
        return super.getClickedPos().relative(getClickedFace());
    }

    /** The axis direction the player looks along most (the opposite of the clicked face without a player). */
    public Direction getNearestLookingDirection() {
        Player player = getPlayer();
        if (player == null) return getClickedFace().getOpposite();
        Vec3 look = player.getLookAngle();
        double x = Math.abs(look.x), y = Math.abs(look.y), z = Math.abs(look.z);
        if (y >= x && y >= z) return look.y > 0 ? Direction.UP : Direction.DOWN;
        if (x >= z) return look.x > 0 ? Direction.EAST : Direction.WEST;
        return look.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}

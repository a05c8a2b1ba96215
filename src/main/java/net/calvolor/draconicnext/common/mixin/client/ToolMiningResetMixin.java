package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.tools.ToolItem;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While mining with a {@link ToolItem}, the destroy target counts as the same as long as
 * the position matches and the main hand still holds the same item, so an in-progress
 * break is not reset by other changes to the stack.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class ToolMiningResetMixin {

    @Shadow @Final private Minecraft minecraft;
    @Shadow private BlockPos destroyBlockPos;
    @Shadow private ItemStack destroyingItem;

    @Inject(method = "sameDestroyTarget", at = @At("HEAD"), cancellable = true)
    private void draconicnext$sameTool(final BlockPos pos,
                                       final CallbackInfoReturnable<Boolean> cir) {
        // With no player, or with an item that is not a ToolItem, vanilla's comparison runs
        // unchanged.
        if (this.minecraft.player == null || !(this.destroyingItem.getItem() instanceof ToolItem)) {
            return;
        }

        // Only the item type is compared, so count or component changes on the same tool keep the
        // break going, while moving to another position or item resets it.
        cir.setReturnValue(pos.equals(this.destroyBlockPos)
                && this.minecraft.player.getMainHandItem().is(this.destroyingItem.getItem()));
    }
}

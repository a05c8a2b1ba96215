package net.calvolor.draconicnext.common.machines.mixin;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.calvolor.draconicnext.common.machines.SoulHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawner stabilization: a head-injection into {@code Item.useOn} that lets
 * {@link SoulHooks#stabilize} take over the use whenever it returns a result.
 */
@Mixin(Item.class)
public abstract class CoreSpawnerMixin {

    /**
     * Runs before the body of Item.useOn. Subclasses that override useOn without calling super are
     * not reached.
     */
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void de$stabilizeSpawner(UseOnContext context, CallbackInfoReturnable<InteractionResult> callback) {
        InteractionResult result = SoulHooks.stabilize(context);
        // A null result lets the normal useOn go ahead unchanged.
        if (result != null) callback.setReturnValue(result);
    }
}

/*
 * Hooks the start of LivingEntity's piercing attack so that a DraconicSpearItem in a server
 * player's main hand performs its lunge.
 */
package net.calvolor.draconicnext.common.tools.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.tools.DraconicSpearItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Triggers a held spear's lunge when a server player's piercing attack runs
 *  ({@code postPiercingAttack}). */
@Mixin(LivingEntity.class)
public abstract class LivingEntityLungeMixin {

    @Inject(method = "postPiercingAttack", at = @At("HEAD"))
    private void draconicnext$lunge(CallbackInfo callback) {
        // The cast through Object lets the mixin test its target's runtime type. Client-side
        // entities and non-player mobs stop here.
        if (!((Object) this instanceof ServerPlayer player)) return;
        ItemStack held = player.getMainHandItem();
        if (held.getItem() instanceof DraconicSpearItem spear) spear.lunge(player, held);
    }
}

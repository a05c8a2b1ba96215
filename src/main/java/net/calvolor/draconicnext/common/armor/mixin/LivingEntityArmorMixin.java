/*
 * Gives the armor a chance to save a player from a lethal hit. It runs before the vanilla totem
 * check and can answer it in place of the check.
 */
package net.calvolor.draconicnext.common.armor.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.calvolor.draconicnext.common.armor.ArmorHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the armor save a player from a lethal hit inside the totem death check. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityArmorMixin {

    @Inject(method = "checkTotemDeathProtection", at = @At("HEAD"), cancellable = true)
    private void de$lastStand(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // Only players are checked. A true result ends the check as saved, so the vanilla totem
        // logic does not run; otherwise it proceeds unchanged.
        if (((Object) this) instanceof Player player && ArmorHandler.onLethal(player, source)) {
            callback.setReturnValue(true);
        }
    }
}

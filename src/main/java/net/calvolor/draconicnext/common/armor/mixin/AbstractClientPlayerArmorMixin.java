/*
 * Routes the client player's field-of-view modifier through ArmorFov, which receives the value
 * vanilla computed and returns the value the game uses.
 */
package net.calvolor.draconicnext.common.armor.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.calvolor.draconicnext.common.armor.client.ArmorFov;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets ArmorFov adjust the player's field of view modifier. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerArmorMixin {

    /**
     * Runs at every return and always replaces the result, so ArmorFov.modify must hand back the
     * unchanged value when it has nothing to adjust.
     */
    @Inject(method = "getFieldOfViewModifier", at = @At("RETURN"), cancellable = true)
    private void de$armorFov(boolean firstPerson, float effectScale, CallbackInfoReturnable<Float> callback) {
        callback.setReturnValue(ArmorFov.modify((AbstractClientPlayer) (Object) this, effectScale, callback.getReturnValueF()));
    }
}

/*
 * Copies shield state from the old ServerPlayer onto its replacement at the end of restoreFrom.
 * The disabled flag and emergency cooldown always carry over. Entropy carries over only when the
 * copy does not follow a death.
 */
package net.calvolor.draconicnext.common.armor.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.common.armor.ArmorPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries the shield state over to the new player; entropy only when the old one was alive. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerArmorMixin {

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void de$keepShieldState(ServerPlayer original, boolean alive, CallbackInfo callback) {
        ArmorPlayer self = ArmorPlayer.of((ServerPlayer) (Object) this);
        ArmorPlayer old = ArmorPlayer.of(original);
        self.de$setShieldsDisabled(old.de$shieldsDisabled());
        self.de$setEmergencyCooldown(old.de$emergencyCooldown());
        // alive is false after a death. Entropy then stays at the new instance's default of zero.
        if (alive) self.de$setEntropy(old.de$entropy());
    }
}

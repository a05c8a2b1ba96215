/*
 * Hooks the end of the vanilla dragon fight's kill handling and hands the fight's level and exit
 * portal origin to DragonTweaks.respawnEgg, which then handles the egg.
 */
package net.calvolor.draconicnext.common.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.calvolor.draconicnext.common.world.DragonTweaks;

/** Puts a dragon egg back on the exit portal after every dragon kill (when the config allows it). */
@Mixin(EnderDragonFight.class)
public abstract class DragonFightEggMixin {
    /**
     * Shadowed from EnderDragonFight, so the mixin reads the fight's own level and portal origin.
     */
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private BlockPos origin;

    /**
     * TAIL injection runs after vanilla's own setDragonKilled body has finished.
     */
    @Inject(method = "setDragonKilled", at = @At("TAIL"))
    private void de$respawnEgg(EnderDragon dragon, CallbackInfo ci) {
        DragonTweaks.respawnEgg(level, origin);
    }
}

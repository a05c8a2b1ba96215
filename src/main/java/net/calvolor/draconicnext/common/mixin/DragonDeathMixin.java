package net.calvolor.draconicnext.common.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.calvolor.draconicnext.common.world.DragonTweaks;

/** Runs the dragon's death extras (dust waves, the heart) on each tick of its death animation. */
@Mixin(EnderDragon.class)
public abstract class DragonDeathMixin {
    @Inject(method = "tickDeath", at = @At("TAIL"))
    private void de$deathTick(CallbackInfo ci) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        if (dragon.level() instanceof ServerLevel level) {
            DragonTweaks.deathTick(level, dragon);
        }
    }
}

/*
 * Injects at the head of LivingEntity.dropAllDeathLoot so that SoulHooks.onDeathLoot sees each
 * dying entity, its server level and its damage source first; the injection does not cancel, so
 * vanilla loot still drops afterwards.
 */
package net.calvolor.draconicnext.common.machines.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.calvolor.draconicnext.common.machines.SoulHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each death to the soul hooks before the entity's own death loot is dropped. */
@Mixin(LivingEntity.class)
public abstract class LivingEntitySoulMixin {

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"))
    private void de$dropSoul(ServerLevel level, DamageSource source, CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not typed as a
        // LivingEntity, though at runtime this is one.
        SoulHooks.onDeathLoot((LivingEntity) (Object) this, level, source);
    }
}

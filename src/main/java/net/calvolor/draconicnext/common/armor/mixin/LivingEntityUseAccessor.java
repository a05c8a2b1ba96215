package net.calvolor.draconicnext.common.armor.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the remaining item use ticks. */
@Mixin(LivingEntity.class)
public interface LivingEntityUseAccessor {

    /**
     * Mixin generates this setter for the useItemRemaining field of LivingEntity.
     */
    @Accessor("useItemRemaining")
    void draconicnext$setUseItemRemaining(int ticks);
}

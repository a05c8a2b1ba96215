/*
 * Mixin accessor on Mob that writes its private persistenceRequired flag; callers cast a Mob to
 * this interface to use it.
 */
package net.calvolor.draconicnext.common.machines.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;

/** Sets {@link Mob}'s private {@code persistenceRequired} flag. */
@Mixin(Mob.class)
public interface MobPersistenceAccessor {

    @org.spongepowered.asm.mixin.gen.Accessor("persistenceRequired")
    void de$setPersistenceRequired(boolean required);
}

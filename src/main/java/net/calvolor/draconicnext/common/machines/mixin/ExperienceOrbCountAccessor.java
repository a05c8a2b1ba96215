package net.calvolor.draconicnext.common.machines.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;

/** Reads {@link ExperienceOrb}'s private {@code count} field. */
@Mixin(ExperienceOrb.class)
public interface ExperienceOrbCountAccessor {

    /**
     * Read-only access. The field itself is not changed.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("count")
    int de$getCount();
}

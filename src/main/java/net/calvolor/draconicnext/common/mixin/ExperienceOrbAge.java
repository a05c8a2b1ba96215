package net.calvolor.draconicnext.common.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private {@code age} counter of an {@link ExperienceOrb}.
 */
@Mixin(ExperienceOrb.class)
public interface ExperienceOrbAge {

    @Accessor("age")
    int de$getAge();

    /**
     * Setting the counter lets callers reset or advance an orb's age directly.
     */
    @Accessor("age")
    void de$setAge(int age);
}

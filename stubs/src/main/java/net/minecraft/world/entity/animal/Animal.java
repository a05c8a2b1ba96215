// Stand-in for Minecraft's Animal (not served here): only what Draconic Next calls.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** An animal killed by a player gives 1 to 3 experience. */
    @Override
    protected int getBaseExperienceReward(ServerLevel level) { return 1 + random.nextInt(3); }
}

// Stand-in for Minecraft's ContainerUser (not served here): whoever opens a container (a living entity).
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}

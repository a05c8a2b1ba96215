// Stand-in for Minecraft's DragonPhaseInstance (not served here): what the dragon is doing now (which phase).
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();

    default boolean isSitting() {
        EnderDragonPhase<?> phase = getPhase();
        return phase == EnderDragonPhase.SITTING_SCANNING || phase == EnderDragonPhase.SITTING_ATTACKING
                || phase == EnderDragonPhase.SITTING_FLAMING;
    }

    default void begin() {}

    default void end() {}
}

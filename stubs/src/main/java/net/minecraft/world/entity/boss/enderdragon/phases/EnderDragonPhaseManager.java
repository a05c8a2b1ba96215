// Stand-in for Minecraft's EnderDragonPhaseManager (not served here): the dragon's current phase; setting a phase
// only records it (no dragon behaviour here).
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        setPhase(EnderDragonPhase.HOVERING);
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        if (currentPhase != null && phase == currentPhase.getPhase()) return;
        if (currentPhase != null) currentPhase.end();
        DragonPhaseInstance next = () -> phase;
        currentPhase = next;
        next.begin();
    }

    public DragonPhaseInstance getCurrentPhase() { return currentPhase; }
}

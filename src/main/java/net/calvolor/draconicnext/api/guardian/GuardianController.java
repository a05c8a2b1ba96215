/*
 * Contract for the guardian's fight logic: it scales to the observed fight size, plans attacks
 * from a PlanningContext, hears attack starts and finishes and crystal losses, and turns damage
 * into ShieldHit results.
 */
package net.calvolor.draconicnext.api.guardian;

public interface GuardianController {
    GuardianSettings settings();

    void observe(int engaged);

    int fightSize();

    float scale();

    float maxShield();

    float wardFloor(int alive, int total);

    float fury();

    boolean exposed();

    AttackDecision plan(PlanningContext context);

    void attackStarted(GuardianPhase attack);

    void attackFinished(GuardianPhase attack, boolean success);

    void crystalDestroyed(boolean marked);

    ShieldHit absorb(float damage, float shield, int alive, int total, boolean weakSpot);

    float regenerate(float shield, int alive, int total);

    float backlash(float shield, int total);

    int rollLaserDuration();

    /**
     * memory and restore move this state through a GuardianMemory.
     */
    GuardianMemory memory();

    void restore(GuardianMemory memory);
}

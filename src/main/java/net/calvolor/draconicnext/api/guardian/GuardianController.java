package net.calvolor.draconicnext.api.guardian;

public interface GuardianController {
    GuardianSettings settings();

    void observe(int playersNearArena);

    int fightSize();

    float scale();

    float maxShield();

    float wardFloor(int totalCrystals, int aliveCrystals);

    float fury();

    boolean exposed();

    AttackDecision plan(PlanningContext context);

    void attackStarted(GuardianPhase phase);

    void attackFinished(GuardianPhase phase, boolean interrupted);

    void crystalDestroyed(boolean bypassingShield);

    ShieldHit absorb(float rawDamage, float shield, int crystalsAlive, int totalCrystals, boolean capped);

    float regenerate(float shield, int crystalsAlive, int totalCrystals);

    float backlash(float killStrength, int totalCrystals);

    int rollLaserDuration();

    GuardianMemory memory();

    void restore(GuardianMemory memory);
}

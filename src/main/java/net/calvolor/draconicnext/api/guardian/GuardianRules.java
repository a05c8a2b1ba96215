/*
 * Arena geometry and combat formulas for the guardian fight, left to implementations: offsets,
 * trigger and range checks, orbit points, music stage choice, crystal ward and hit rules, and
 * numbers for the bolt, laser, storm, conclave and nova attacks.
 */
package net.calvolor.draconicnext.api.guardian;

import java.util.List;

public interface GuardianRules {
    List<Offset> crystalOffsets();

    Offset summonOffset();

    Offset launchOffset();

    Offset novaOffset();

    boolean inSummonTrigger(double dx, double dy, double dz);

    int summonTriggerRadius();

    double trackingRange();

    double targetRange();

    Point orbitPoint(double roam, double phase, boolean bare);

    int boltGriefHeight();

    MusicStage musicStage(boolean killed, boolean dying, boolean devourerDeath,
            SpawnStage spawnStage, boolean guardianPresent, float shieldFraction, int aliveCrystals);

    CrystalHit crystalHit(GuardianSettings settings, CrystalHit.Source source, boolean fractured);

    float crystalWardMax(GuardianSettings settings, float scale);

    float regenerateCrystalWard(float ward, float ceiling, int quietTicks, boolean fractured);

    float boltDamage(double distance, double radius, double power,
            double exposure);

    float laserHeat(int beamTicks);

    /**
     * This takes the heat value that laserHeat derives from beam ticks.
     */
    float laserDamage(float heat);

    double laserTrackSpeed(int beamTicks);

    int laserLanceTicks();

    float laserLanceFraction();

    int stormVolleys(int living);

    int stormRecharge(int completedVolleys);

    int conclaveWithers(int awake);

    double novaRingRadius(float age);

    double novaMaxRadius();

    float novaDamage();

    /**
     * Offset holds whole-block offsets, while Point below holds fractional coordinates such as
     * orbit positions.
     */
    record Offset(int x, int y, int z) {}

    record Point(double x, double y, double z) {}
}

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

    Point orbitPoint(double center, double player, boolean exposed);

    int boltGriefHeight();

    MusicStage musicStage(boolean alive, boolean shielded, boolean unraveling,
            SpawnStage spawnStage, boolean devourerDying, float invictus, int deathTicks);

    CrystalHit crystalHit(GuardianSettings settings, CrystalHit.Source source, boolean vendettaFury);

    float crystalWardMax(GuardianSettings settings, float scale);

    float regenerateCrystalWard(float shield, float maxShield, int crystalsAlive, boolean vendettaFury);

    float boltDamage(double comburetic, double antimatter, double voidEnergy,
            double daughterDivisor);

    float laserHeat(int charge);

    float laserDamage(float heat);

    double laserTrackSpeed(int phaseTimer);

    int laserLanceTicks();

    float laserLanceFraction();

    int stormVolleys(int volleys);

    int stormRecharge(int playerCount);

    int conclaveWithers(int cycle);

    double novaRingRadius(float age);

    double novaMaxRadius();

    float novaDamage();

    record Offset(int x, int y, int z) {}

    record Point(double x, double y, double z) {}
}

/*
 * Supplies the fixed layout and tuning formulas for a guardian encounter. These cover crystal
 * positions, summon and launch offsets, trigger and tracking ranges, orbit paths, music stage
 * choice, crystal hit scaling, ward regeneration, bolt, laser, storm and nova numbers. The only
 * state is the crystal list, which the constructor builds once. Every other method is a pure
 * function of its arguments, so callers may invoke them in any order and as often as needed.
 */
package net.calvolor.draconicnext.core.guardian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calvolor.draconicnext.api.guardian.CrystalHit;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.GuardianSettings;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.api.guardian.SpawnStage;

public final class GuardianRulesEngine implements GuardianRules {
    /**
     * Ring sizes in blocks relative to the arena centre, with height as the Y offset each crystal
     * in that ring sits at.
     */
    static final int INNER_COUNT = 6, INNER_RADIUS = 38, INNER_HEIGHT = 28;
    static final int OUTER_COUNT = 12, OUTER_RADIUS = 86, OUTER_HEIGHT = 40;
    static final int TRIGGER_RADIUS = 28, TRIGGER_HEIGHT = 24;

    private final List<Offset> crystals;

    public GuardianRulesEngine() {
        var positions = new ArrayList<Offset>(INNER_COUNT + OUTER_COUNT);
        ring(positions, INNER_COUNT, INNER_RADIUS, INNER_HEIGHT, 0);
        // The 0.5 index offset rotates the outer ring by half a step (15° for 12 crystals), so its
        // crystals fall between the inner ones rather than behind them.
        ring(positions, OUTER_COUNT, OUTER_RADIUS, OUTER_HEIGHT, 0.5);
        // Sorting by angle, then by squared horizontal distance, interleaves the rings into one
        // sweep around the circle. Example: inner at 0°, outer at 15° and 45°, inner at 60°, outer
        // at 75°.
        positions.sort(Comparator.comparingDouble(GuardianRulesEngine::angle)
                .thenComparingInt(offset -> offset.x() * offset.x() + offset.z() * offset.z()));
        // The list is built once and shared read-only, so every caller sees the same crystal
        // indices.
        crystals = Collections.unmodifiableList(positions);
    }

    private static void ring(List<Offset> out, int count, int radius, int height, double offset) {
        for (int index = 0; index < count; index++) {
            var angle = Math.PI * 2 * (index + offset) / count;
            // Positions are rounded to whole blocks. For example, an inner crystal at 60° lands at
            // (19, 28, 33).
            out.add(new Offset((int) Math.round(Math.cos(angle) * radius), height,
                    (int) Math.round(Math.sin(angle) * radius)));
        }
    }

    private static double angle(Offset offset) {
        var angle = Math.atan2(offset.z(), offset.x());
        // atan2 yields (-π, π]; adding 2π maps negatives into [0, 2π), so the sort starts on the
        // +X axis and turns toward +Z.
        return angle < 0 ? angle + Math.PI * 2 : angle;
    }

    @Override
    public List<Offset> crystalOffsets() {
        return crystals;
    }

    @Override
    public Offset summonOffset() {
        return new Offset(0, 64, 0);
    }

    @Override
    public Offset launchOffset() {
        return new Offset(0, 46, 0);
    }

    @Override
    public Offset novaOffset() {
        return new Offset(0, 18, 0);
    }

    @Override
    public int summonTriggerRadius() {
        return TRIGGER_RADIUS;
    }

    @Override
    public double trackingRange() {
        return 224;
    }

    @Override
    public double targetRange() {
        return 176;
    }

    @Override
    public int boltGriefHeight() {
        return TRIGGER_RADIUS;
    }

    @Override
    public boolean inSummonTrigger(double dx, double dy, double dz) {
        // This is a cylinder test: radius 28 horizontally and 24 up or down. Example: dx = dz = 20
        // gives 800 > 784, which is outside.
        return dx * dx + dz * dz <= TRIGGER_RADIUS * TRIGGER_RADIUS && Math.abs(dy) <= TRIGGER_HEIGHT;
    }

    @Override
    public Point orbitPoint(double roam, double phase, boolean bare) {
        // A bare guardian orbits tighter and lower. The radius swings 40–52 instead of 56–68, and
        // the height swings ±3 around 30 instead of ±4 around 36.
        var radius = bare ? 46 + 6 * Math.sin(roam * 1.5) : 62 + 6 * Math.sin(roam * 1.5);
        var y = bare ? 30 + 3 * Math.sin(roam + phase) : 36 + 4 * Math.sin(roam + phase);
        return new Point(Math.cos(roam) * radius, y, Math.sin(roam) * radius);
    }

    @Override
    public MusicStage musicStage(boolean killed, boolean dying, boolean devourerDeath, SpawnStage spawnStage,
                                 boolean guardianPresent, float shieldFraction, int aliveCrystals) {
        // Checks run in priority order: death, dying, then spawn sequence. A null spawn stage,
        // which GuardianSpawnEngine sets after summoning, falls through to the presence check.
        if (killed) return MusicStage.NONE;
        if (dying) return devourerDeath ? MusicStage.DYING_DEVOURER : MusicStage.DYING;
        if (spawnStage != null) return spawnStage == SpawnStage.DORMANT ? MusicStage.NONE : MusicStage.SPAWNING;
        if (!guardianPresent) return MusicStage.NONE;
        // The unshielded theme needs both conditions: no crystals left and the shield under a
        // quarter.
        return aliveCrystals <= 0 && shieldFraction < 0.25F
                ? MusicStage.UNSHIELDED : MusicStage.SHIELDED;
    }

    @Override
    public CrystalHit crystalHit(GuardianSettings settings, CrystalHit.Source source, boolean fractured) {
        return switch (source) {
            // The guardian's own hits on a crystal use a fixed 0.25 scale and the true flag. Other
            // sources use false and deal full scale against a fractured crystal.
            case GUARDIAN -> new CrystalHit(0.25F, true);
            case CHAOTIC -> new CrystalHit(
                    fractured ? 1 : settings.chaoticBypassCrystalShield() ? 0.6F : 0.15F, false);
            case OTHER -> new CrystalHit(fractured ? 1 : 0.15F, false);
        };
    }

    @Override
    public float crystalWardMax(GuardianSettings settings, float scaleProgress) {
        // Only progress above 1 raises the maximum. For example, scaleProgress 3 gives 1 + 0.5 ×
        // 2, which doubles the ward.
        return settings.crystalWard() * (1 + 0.5F * Math.max(0, scaleProgress - 1));
    }

    @Override
    public float regenerateCrystalWard(float ward, float ceiling, int quietTicks, boolean fractured) {
        // No regeneration occurs while fractured or within 100 quiet ticks. A ward above a lowered
        // ceiling is clamped down to it.
        if (fractured || quietTicks < 100 || ward >= ceiling) return Math.min(ward, ceiling);
        // Each call restores 1/400 of the ceiling, so an empty ward refills after 400 eligible
        // calls.
        return Math.min(ceiling, ward + ceiling / 400);
    }

    @Override
    public float boltDamage(double distance, double radius, double power, double exposure) {
        if (radius <= 0 || distance >= radius) return 0;
        double falloff = (1 - distance / radius) * Math.max(0, Math.min(1, exposure));
        // Falloff f = (1 − d/r) × clamped exposure, and damage = floor((f² + f)/2 × 6 × power +
        // 1). Example: power 2, d = r/2, exposure 1 gives f = 0.5 and floor(5.5) = 5. At the
        // centre it is 13.
        return (float) Math.floor((falloff * falloff + falloff) / 2 * 6 * power + 1);
    }

    @Override
    public float laserHeat(int beamTicks) {
        // Heat climbs linearly to 1 over 30 beam ticks, so laserDamage reaches its 50 cap at tick
        // 30. Tracking speed hits its 4 cap at tick 60.
        return Math.min(1, Math.max(0, beamTicks) / 30F);
    }

    @Override
    public float laserDamage(float heat) {
        return 50 * Math.max(0, Math.min(1, heat));
    }

    @Override
    public double laserTrackSpeed(int beamTicks) {
        return Math.min(4, 1.6 + 0.04 * Math.max(0, beamTicks));
    }

    @Override
    public int laserLanceTicks() {
        return 50;
    }

    @Override
    public float laserLanceFraction() {
        return 0.45F;
    }

    @Override
    public int stormVolleys(int living) {
        // Living count is clamped to 1–5, giving 4 to 8 volleys.
        return 3 + Math.min(Math.max(living, 1), 5);
    }

    @Override
    public int stormRecharge(int completedVolleys) {
        // The first recharge is 60 ticks, then 31, 26, 21, 16. From five completed volleys it
        // stays at the 14 floor.
        return completedVolleys <= 0 ? 60 : Math.max(14, 36 - 5 * completedVolleys);
    }

    @Override
    public int conclaveWithers(int awake) {
        // Two withers per awake unit plus two, held between 4 and 12. For example, 3 awake gives
        // 8.
        return Math.max(4, Math.min(12, 2 + 2 * awake));
    }

    @Override
    public double novaRingRadius(float age) {
        // At 1.8 blocks per unit of age, the ring reaches the 70-block maximum just before age 39.
        return Math.max(0, age) * 1.8;
    }

    @Override
    public double novaMaxRadius() {
        return 70;
    }

    @Override
    public float novaDamage() {
        return 32;
    }
}

/*
 * Checks the guardian arena rules from the loaded core factory: the crystal offset list, the
 * upright cylinder that triggers a summon, and how musicStage picks a MusicStage from the fight's
 * inputs.
 */
package net.calvolor.draconicnext.core.guardian;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.GuardianRules.Offset;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.api.guardian.SpawnStage;

class GuardianRulesTest {
    private final GuardianRules rules = CoreFactories.load().guardianRules();

    @Test
    void arenaHasEighteenCrystalsAndShieldedMusic() {
        GuardianRules guardian = CoreFactories.load().guardianRules();
        assertEquals(18, guardian.crystalOffsets().size());
        assertEquals(MusicStage.SHIELDED, guardian.musicStage(false, false, false, null, true, 1f, 18));
    }

    @Test
    void crystalsSitOnTwoRingsSortedByAngle() {
        List<Offset> crystals = rules.crystalOffsets();
        // Angles rise across these four: (38,0) at 0°, (83,22) near 15°, (61,61) at 45° and
        // (19,33) near 60°, mixing both rings.
        assertEquals(List.of(new Offset(38, 28, 0), new Offset(83, 40, 22), new Offset(61, 40, 61),
                new Offset(19, 28, 33)), crystals.subList(0, 4));
        assertEquals(new Offset(-38, 28, 0), crystals.get(9));
        assertEquals(new Offset(83, 40, -22), crystals.get(17));
        // Six crystals sit on the y 28 ring, leaving twelve on the y 40 ring.
        assertEquals(6, crystals.stream().filter(offset -> offset.y() == 28).count());
        double previous = -1;
        for (Offset offset : crystals) {
            double radius = Math.hypot(offset.x(), offset.z());
            // A 0.75 tolerance covers integer rounding; (61, 61), for instance, lies about 86.27
            // from the axis.
            assertEquals(offset.y() == 28 ? 38 : 86, radius, 0.75, offset::toString);
            // Adding 2π before the remainder maps atan2's (-π, π] onto [0, 2π), so (83, -22) sorts
            // last; the strict check against a start of -1 also forbids two crystals at one angle.
            double angle = (Math.atan2(offset.z(), offset.x()) + 2 * Math.PI) % (2 * Math.PI);
            assertTrue(angle > previous, offset::toString);
            previous = angle;
        }
        assertThrows(UnsupportedOperationException.class, () -> crystals.add(new Offset(0, 0, 0)));
    }

    @Test
    void summonTriggerIsAnUprightCylinder() {
        assertTrue(rules.inSummonTrigger(28, 0, 0));
        assertTrue(rules.inSummonTrigger(0, 24, -28));
        // A horizontal distance of about 27.58 is inside radius 28; (20, 20) below, at about
        // 28.28, is not.
        assertTrue(rules.inSummonTrigger(-19.5, -24, 19.5));
        assertFalse(rules.inSummonTrigger(20, 0, 20));
        // Exactly 28 counts as inside but about 28.004 does not, so the radius bound is inclusive,
        // as is the ±24 height bound checked next.
        assertFalse(rules.inSummonTrigger(28, 0, 0.5));
        assertFalse(rules.inSummonTrigger(0, 24.01, 0));
        assertFalse(rules.inSummonTrigger(0, -24.01, 0));
        assertEquals(28, rules.summonTriggerRadius());
    }

    @Test
    void musicStageFollowsTheFight() {
        // A true first argument gives NONE even with a raising spawn stage.
        assertEquals(MusicStage.NONE, rules.musicStage(true, true, true, SpawnStage.RAISING, true, 1f, 18));
        assertEquals(MusicStage.DYING, rules.musicStage(false, true, false, null, true, 0f, 0));
        assertEquals(MusicStage.DYING_DEVOURER, rules.musicStage(false, true, true, SpawnStage.RAISING, true, 0f, 0));
        assertEquals(MusicStage.NONE, rules.musicStage(false, false, false, SpawnStage.DORMANT, true, 1f, 18));
        // AWAKENING and CONVERGING give SPAWNING whatever the fifth argument, while DORMANT gives
        // NONE.
        assertEquals(MusicStage.SPAWNING, rules.musicStage(false, false, false, SpawnStage.AWAKENING, false, 1f, 18));
        assertEquals(MusicStage.SPAWNING, rules.musicStage(false, false, false, SpawnStage.CONVERGING, true, 0f, 0));
        assertEquals(MusicStage.NONE, rules.musicStage(false, false, false, null, false, 0f, 0));
        // With no stage and the fifth argument true, 0.2 with a count of 0 gives UNSHIELDED; 0.25,
        // or a count of 1, gives SHIELDED.
        assertEquals(MusicStage.UNSHIELDED, rules.musicStage(false, false, false, null, true, 0.2f, 0));
        assertEquals(MusicStage.SHIELDED, rules.musicStage(false, false, false, null, true, 0.25f, 0));
        assertEquals(MusicStage.SHIELDED, rules.musicStage(false, false, false, null, true, 0f, 1));
    }
}

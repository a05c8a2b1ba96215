/*
 * Tests a guardian controller that sizes a fight from observed player counts, scales its shield
 * and ward floor, splits incoming hits between shield and health, tracks fury and exposure, and
 * plans attacks. observe(players) works as the clock. Fight-size shrinking, exposure, the
 * regeneration delay, fury decay, cooldowns and the vendetta delay each move one step per call, so
 * tests call it in loops to pass time. Controllers are built with a fixed seed, which keeps random
 * attack choices repeatable.
 */
package net.calvolor.draconicnext.core.guardian;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.guardian.AttackDecision;
import net.calvolor.draconicnext.api.guardian.GuardianController;
import net.calvolor.draconicnext.api.guardian.GuardianMemory;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianSettings;
import net.calvolor.draconicnext.api.guardian.PlanningContext;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.api.guardian.ShieldHit.Outcome;

class GuardianControllerTest {
    /**
     * All seven attack phases, started together to put every attack on cooldown.
     */
    private static final GuardianPhase[] ATTACKS = {GuardianPhase.STRAFE, GuardianPhase.DIVE,
            GuardianPhase.BARRAGE, GuardianPhase.SIPHON_LASER, GuardianPhase.STORM, GuardianPhase.CONCLAVE,
            GuardianPhase.NOVA};

    private final CoreFactory core = CoreFactories.load();
    /**
     * Rebuilt for each test, since JUnit makes a new instance per test method, so fight size, fury
     * and cooldowns never carry over.
     */
    private final GuardianController brain = core.createGuardianController(GuardianSettings.DEFAULTS, 7L);

    /**
     * Fills the other planning values with fixed ones. Later tests set the third value to -1 for
     * no target and the fifth to false for no arena.
     */
    private static PlanningContext context(int near, double vendetta, float health, int alive) {
        return new PlanningContext(near, 0, 10, vendetta, true, 1.0f, health, alive, 18);
    }

    private static List<AttackDecision> plans(GuardianController controller, PlanningContext context, int count) {
        List<AttackDecision> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            out.add(controller.plan(context));
        }
        return out;
    }

    private static void observe(GuardianController controller, int players, int times) {
        for (int i = 0; i < times; i++) {
            controller.observe(players);
        }
    }

    @Test
    void fightSizeScalesTheShield() {
        GuardianController guardian = CoreFactories.load()
                .createGuardianController(GuardianSettings.DEFAULTS, 1L);
        guardian.observe(3);
        assertEquals(3, guardian.fightSize());
        // Three players scale the shield by 1.7, so 12,000 × 1.7 = 20,400.
        assertEquals(1.7f, guardian.scale(), 1e-6f);
        assertEquals(20_400f, guardian.maxShield(), 1e-2f);
    }

    @Test
    void fightSizeCapsAndShrinksOnlyAfterAQuietSpell() {
        // Fight size never goes above 8 players.
        brain.observe(20);
        assertEquals(8, brain.fightSize());
        // An 8-player sighting after 1000 quiet calls restarts the quiet count. Only the 1200th
        // quiet call after it lowers the size, and then by one step.
        observe(brain, 2, 1000);
        brain.observe(8);
        observe(brain, 2, 1199);
        assertEquals(8, brain.fightSize());
        brain.observe(2);
        assertEquals(7, brain.fightSize());

        observe(brain, 2, 1199);
        // Restoring memory resets the quiet count, so one more call no longer lowers the size.
        brain.restore(brain.memory());
        brain.observe(2);
        assertEquals(7, brain.fightSize());
        // A fight size of 20 and fury of 2 are clamped to 8 and 1.
        brain.restore(new GuardianMemory(GuardianMemory.SCHEMA, 0, 2f, 20));
        assertEquals(8, brain.fightSize());
        assertEquals(1f, brain.fury());
        // A null memory resets to a solo fight with no fury.
        brain.restore(null);
        assertEquals(1, brain.fightSize());
        assertEquals(0f, brain.fury());

        GuardianController solo = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        // Negative counts are treated as one player, whose full shield is 12,000.
        observe(solo, -5, 2400);
        assertEquals(1, solo.fightSize());
        assertEquals(12_000f, solo.maxShield());
    }

    @Test
    void wardFloorFollowsLivingCrystals() {
        // With all 18 crystals alive the floor is 7,800, and it scales with the living share: 9 of
        // 18 gives 3,900. A count above the total is clamped, and zero crystals or a zero total
        // give 0.
        assertEquals(7_800f, core.createGuardianController(GuardianSettings.DEFAULTS, 1L).wardFloor(18, 18), 1e-2f);
        assertEquals(3_900f, brain.wardFloor(9, 18), 1e-2f);
        assertEquals(7_800f, brain.wardFloor(20, 18), 1e-2f);
        assertEquals(0f, brain.wardFloor(0, 18));
        assertEquals(0f, brain.wardFloor(3, 0));
        brain.observe(3);
        // The floor also scales with fight size: 7,800 × 1.7 = 13,260.
        assertEquals(13_260f, brain.wardFloor(18, 18), 1e-2f);
    }

    @Test
    void shieldTakesCappedHitsAboveTheWardFloor() {
        // A zero or NaN hit is deflected and costs nothing.
        assertEquals(new ShieldHit(10_000f, 0f, Outcome.DEFLECTED), brain.absorb(0f, 10_000f, 18, 18, true));
        assertEquals(Outcome.DEFLECTED, brain.absorb(Float.NaN, 10_000f, 18, 18, true).outcome());
        assertEquals(new ShieldHit(9_900f, 0f, Outcome.SHIELD), brain.absorb(100f, 10_000f, 18, 18, true));
        // With the last flag false, only 40 of the 100 reaches the shield.
        assertEquals(9_960f, brain.absorb(100f, 10_000f, 18, 18, false).shield(), 1e-3f);
        // A single hit takes at most 300 from the shield.
        assertEquals(9_700f, brain.absorb(1_000f, 10_000f, 18, 18, true).shield(), 1e-3f);
        // The shield never drops below the ward floor: from 7,900 only 100 is lost, and a hit at
        // the floor is deflected.
        assertEquals(7_800f, brain.absorb(1_000f, 7_900f, 18, 18, true).shield(), 1e-3f);
        assertEquals(new ShieldHit(7_800f, 0f, Outcome.DEFLECTED), brain.absorb(1_000f, 7_800f, 18, 18, true));
        // With 9 of 18 crystals alive the floor falls to 3,900, so the full 300 is taken.
        assertEquals(7_500f, brain.absorb(1_000f, 7_800f, 9, 18, true).shield(), 1e-3f);
    }

    @Test
    void burstBucketLimitsCappedHitsUntilItDrains() {
        float shield = 10_000f;
        // With no crystals alive there is no floor, so each 5,000 hit takes the 300 cap.
        for (int i = 0; i < 4; i++) {
            ShieldHit hit = brain.absorb(5_000f, shield, 0, 18, true);
            assertEquals(shield - 300f, hit.shield(), 1e-3f);
            shield = hit.shield();
        }
        // After four capped hits the fifth is deflected. One observe call then lets 48 more
        // through.
        assertEquals(new ShieldHit(shield, 0f, Outcome.DEFLECTED), brain.absorb(5_000f, shield, 0, 18, true));
        brain.observe(1);
        assertEquals(shield - 48f, brain.absorb(5_000f, shield, 0, 18, true).shield(), 1e-2f);
    }

    @Test
    void healthHitsAreCappedAndSoftenedByFightSize() {
        // With the shield gone, damage goes to health: 100 in full, 1,000 capped at 125, and 40
        // when the last flag is false.
        assertEquals(new ShieldHit(0f, 100f, Outcome.HEALTH), brain.absorb(100f, 0f, 0, 18, true));
        assertEquals(125f, brain.absorb(1_000f, 0f, 0, 18, true).healthDamage(), 1e-4f);
        assertEquals(40f, brain.absorb(100f, 0f, 0, 18, false).healthDamage(), 1e-4f);
        // A hit this small is deflected instead of dealt.
        assertEquals(new ShieldHit(0f, 0f, Outcome.DEFLECTED), brain.absorb(0.005f, 0f, 0, 18, true));

        GuardianController crowd = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        crowd.observe(4);
        // Four players soften the health damage, here from 100 to about 69.84.
        assertEquals(69.843f, crowd.absorb(100f, 0f, 0, 18, true).healthDamage(), 1e-3f);
    }

    @Test
    void successfulChargedAttackExposesTheGuardian() {
        // Neither a successful STRAFE nor a failed STORM exposes the guardian; only the successful
        // STORM does.
        brain.attackStarted(GuardianPhase.STRAFE);
        brain.attackFinished(GuardianPhase.STRAFE, true);
        brain.attackStarted(GuardianPhase.STORM);
        brain.attackFinished(GuardianPhase.STORM, false);
        assertFalse(brain.exposed());
        brain.attackStarted(GuardianPhase.STORM);
        brain.attackFinished(GuardianPhase.STORM, true);
        assertTrue(brain.exposed());
        // While exposed, shield damage rises from 100 to 125 and health damage from 50 to 75.
        assertEquals(9_875f, brain.absorb(100f, 10_000f, 0, 18, true).shield(), 1e-3f);
        assertEquals(75f, brain.absorb(50f, 0f, 0, 18, true).healthDamage(), 1e-4f);
        // Exposure lasts 100 observe calls: it is still on after 99 and off after the 100th.
        observe(brain, 1, 99);
        assertTrue(brain.exposed());
        brain.observe(1);
        assertFalse(brain.exposed());
        assertEquals(9_900f, brain.absorb(100f, 10_000f, 0, 18, true).shield(), 1e-3f);
    }

    @Test
    void shieldRegeneratesOnlyAfterAQuietSpell() {
        // With all 18 crystals alive each call restores about 33.33. Half the crystals halve that,
        // and none stops it.
        assertEquals(6_033.333f, brain.regenerate(6_000f, 18, 18), 1e-2f);
        assertEquals(6_016.667f, brain.regenerate(6_000f, 9, 18), 1e-2f);
        assertEquals(6_000f, brain.regenerate(6_000f, 0, 18));
        // Regeneration stops at the 12,000 solo maximum and pulls a higher value down to it.
        assertEquals(12_000f, brain.regenerate(11_990f, 18, 18));
        assertEquals(12_000f, brain.regenerate(13_000f, 18, 18));

        // A deflected hit does not delay regeneration.
        assertEquals(Outcome.DEFLECTED, brain.absorb(100f, 7_800f, 18, 18, true).outcome());
        assertEquals(7_833.333f, brain.regenerate(7_800f, 18, 18), 1e-2f);

        // A hit that reaches the shield stops regeneration for 80 calls: none after 79, and it
        // resumes at the 80th.
        brain.absorb(100f, 9_000f, 18, 18, true);
        observe(brain, 1, 79);
        assertEquals(8_900f, brain.regenerate(8_900f, 18, 18));
        brain.observe(1);
        assertEquals(8_933.333f, brain.regenerate(8_900f, 18, 18), 1e-2f);
    }

    @Test
    void crystalLossDrainsTheShieldAndStokesFury() {
        // With a second argument of 18, backlash takes about 333.33 from 10,000 and cannot push
        // the shield below zero. With 0 it leaves the shield unchanged.
        assertEquals(9_666.667f, brain.backlash(10_000f, 18), 1e-2f);
        assertEquals(0f, brain.backlash(100f, 18));
        assertEquals(5_000f, brain.backlash(5_000f, 0));

        // Each unmarked crystal loss adds 0.2 fury, capped at 1.
        brain.crystalDestroyed(false);
        assertEquals(0.2f, brain.fury(), 1e-6f);
        for (int i = 0; i < 5; i++) {
            brain.crystalDestroyed(false);
        }
        assertEquals(1.0f, brain.fury());
        brain.observe(1);
        // Each observe call lowers fury by about 0.000667, and memory reports the current value.
        assertEquals(0.99933333f, brain.fury(), 1e-6f);
        assertEquals(brain.fury(), brain.memory().fury());

        GuardianController calm = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        // A capped 300 hit with no floor adds 0.03 fury, and even a hit deflected at the ward
        // floor adds 0.0075.
        calm.absorb(1_000f, 10_000f, 0, 18, true);
        assertEquals(0.03f, calm.fury(), 1e-6f);
        calm.absorb(1_000f, 7_800f, 18, 18, true);
        assertEquals(0.0375f, calm.fury(), 1e-6f);
        // 100 calls would remove about 0.067, more than the 0.0375 held, and fury stops at 0.
        observe(calm, 1, 100);
        assertEquals(0f, calm.fury());
    }

    @Test
    void crystalMilestonesEndInConclave() {
        GuardianController guardian = CoreFactories.load()
                .createGuardianController(GuardianSettings.DEFAULTS, 1L);
        // With no living crystals at full health, two charged milestone attacks come first, then
        // CONCLAVE.
        PlanningContext stripped = new PlanningContext(1, 0, 10, -1, true, 1.0f, 1.0f, 0, 18);
        assertTrue(guardian.plan(stripped).phase().charged());
        assertTrue(guardian.plan(stripped).phase().charged());
        assertEquals(AttackDecision.of(GuardianPhase.CONCLAVE), guardian.plan(stripped));
    }

    @Test
    void everyMilestoneFiresOnceAndIsRemembered() {
        // With health at 0.1 and no crystals left, six milestones fire. All are charged and the
        // third is CONCLAVE, and a seventh plan has nothing to do.
        PlanningContext beaten = new PlanningContext(1, 0, 10, -1, true, 0f, 0.1f, 0, 18);
        List<AttackDecision> forced = plans(brain, beaten, 7);
        for (int i = 0; i < 6; i++) {
            assertTrue(forced.get(i).phase().charged(), "milestone " + i);
        }
        assertEquals(GuardianPhase.CONCLAVE, forced.get(2).phase());
        assertEquals(AttackDecision.NONE, forced.get(6));
        GuardianMemory memory = brain.memory();
        // One bit per milestone, so six bits give 0x3F.
        assertEquals(0x3F, memory.milestones());

        GuardianController reloaded = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        // Restored milestones do not fire again.
        reloaded.restore(memory);
        assertEquals(AttackDecision.NONE, reloaded.plan(beaten));

        GuardianController blind = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        PlanningContext noArena = new PlanningContext(1, 0, 10, -1, false, 0f, 0.1f, 0, 18);
        PlanningContext noTarget = new PlanningContext(1, 0, -1, -1, true, 0f, 0.1f, 0, 18);
        // Without an arena or a target nothing attacks and no milestone is used up, so the
        // milestones still fire once both are present.
        assertTrue(plans(blind, noArena, 70).stream().noneMatch(AttackDecision::attacks));
        assertTrue(plans(blind, noTarget, 70).stream().noneMatch(AttackDecision::attacks));
        assertEquals(0, blind.memory().milestones());
        assertTrue(blind.plan(beaten).phase().charged());
    }

    @Test
    void forcedChargedAttacksAlternateAndIgnoreLockout() {
        // With SIPHON_LASER just started, the forced charged attack at half health is STORM. After
        // STORM it is SIPHON_LASER, and a third plan gets nothing.
        brain.attackStarted(GuardianPhase.SIPHON_LASER);
        assertEquals(AttackDecision.of(GuardianPhase.STORM), brain.plan(context(1, -1, 0.5f, 18)));
        brain.attackStarted(GuardianPhase.STORM);
        assertEquals(AttackDecision.of(GuardianPhase.SIPHON_LASER), brain.plan(context(1, -1, 0.2f, 18)));
        assertEquals(AttackDecision.NONE, brain.plan(context(1, -1, 0.2f, 18)));
    }

    @Test
    void attacksWaitForIdleAndCooldowns() {
        PlanningContext calm = context(0, -1, 1.0f, 18);
        // With no one near, the first 60 plans wait. The 61st picks one of four attacks.
        assertTrue(plans(brain, calm, 60).stream().noneMatch(AttackDecision::attacks));
        GuardianPhase first = brain.plan(calm).phase();
        assertTrue(first == GuardianPhase.DIVE || first == GuardianPhase.BARRAGE
                || first == GuardianPhase.SIPHON_LASER || first == GuardianPhase.STORM, first::name);

        for (GuardianPhase attack : ATTACKS) {
            brain.attackStarted(attack);
        }
        assertEquals(AttackDecision.NONE, brain.plan(calm));
        // After 120 calls the cooldowns hold for 20 more plans, and then seed 7 picks BARRAGE.
        observe(brain, 1, 120);
        assertTrue(plans(brain, calm, 20).stream().noneMatch(AttackDecision::attacks));
        assertEquals(AttackDecision.of(GuardianPhase.BARRAGE), brain.plan(calm));

        GuardianController locked = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        plans(locked, calm, 60);
        // With these three started nothing is chosen, even though STORM was never started.
        locked.attackStarted(GuardianPhase.DIVE);
        locked.attackStarted(GuardianPhase.BARRAGE);
        locked.attackStarted(GuardianPhase.SIPHON_LASER);
        assertEquals(AttackDecision.NONE, locked.plan(calm));
    }

    @Test
    void repeatedFailuresForceAChargedAttackAfterTheLockout() {
        PlanningContext busy = context(1, -1, 1.0f, 18);
        // Three failures of SIPHON_LASER lock attacks for at least 200 plans.
        brain.attackStarted(GuardianPhase.SIPHON_LASER);
        for (int i = 0; i < 3; i++) {
            brain.attackFinished(GuardianPhase.SIPHON_LASER, false);
        }
        assertTrue(plans(brain, busy, 200).stream().noneMatch(AttackDecision::attacks));
        // After 300 calls an attack comes within 21 plans, and it is a charged one.
        observe(brain, 1, 300);
        AttackDecision next = plans(brain, busy, 21).stream().filter(AttackDecision::attacks).findFirst()
                .orElseThrow();
        assertTrue(next.phase().charged(), next.phase()::name);
    }

    @Test
    void markedCrystalKillTriggersOneVendettaStrike() {
        // A marked crystal kill arms a vendetta strike that is ready after 20 observe calls.
        brain.crystalDestroyed(true);
        observe(brain, 1, 19);
        assertEquals(AttackDecision.NONE, brain.plan(context(1, 30, 1.0f, 17)));
        brain.observe(1);
        // At a vendetta value of 30 the strike is a DIVE, and it fires only once.
        assertEquals(new AttackDecision(GuardianPhase.DIVE, AttackDecision.Target.VENDETTA),
                brain.plan(context(1, 30, 1.0f, 17)));
        assertEquals(AttackDecision.NONE, brain.plan(context(1, 30, 1.0f, 17)));

        GuardianController far = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        far.crystalDestroyed(true);
        observe(far, 1, 20);
        // At 60 it is a BARRAGE instead.
        assertEquals(new AttackDecision(GuardianPhase.BARRAGE, AttackDecision.Target.VENDETTA),
                far.plan(context(1, 60, 1.0f, 17)));

        GuardianController unmarked = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        // An unmarked loss arms nothing.
        unmarked.crystalDestroyed(false);
        observe(unmarked, 1, 20);
        assertEquals(AttackDecision.NONE, unmarked.plan(context(1, 30, 1.0f, 17)));

        GuardianController lost = core.createGuardianController(GuardianSettings.DEFAULTS, 1L);
        lost.crystalDestroyed(true);
        observe(lost, 1, 20);
        // Without a vendetta value (-1) the strike is not taken, and it is not kept for later.
        assertEquals(AttackDecision.NONE, lost.plan(context(1, -1, 1.0f, 17)));
        assertEquals(AttackDecision.NONE, lost.plan(context(1, 30, 1.0f, 17)));
    }
}

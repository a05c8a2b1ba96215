/*
 * Drives the manipulator ritual as a state machine one tick at a time: each tick takes a Sight
 * snapshot of the world and returns Orders for the caller to carry out, while the ritual's State
 * keeps the stage and counters between ticks. The tests walk through the ascend, bind, harvest,
 * summon and release stages in turn, the two ways a ritual fails, and how createRitual treats a
 * saved State.
 */
package net.calvolor.draconicnext.core.transport;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual.Orders;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual.Sight;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual.Stage;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual.State;
import net.calvolor.draconicnext.api.transport.TransportRules;

class ManipulatorRitualTest {
    private final TransportRules rules = CoreFactories.load().transportRules();

    /**
     * Sight fields in order: dragon alive, crystals unshielded and missing, endermen around and in
     * reach, dragon close, and endermen harvested on this tick; each helper leaves the rest zero
     * or false.
     */
    private static Sight alive() {
        return new Sight(true, 0, 0, 0, 0, false, 0);
    }

    private static Sight binding(int unshielded, int missing) {
        return new Sight(true, unshielded, missing, 0, 0, false, 0);
    }

    private static Sight harvesting(int around, int inReach, int harvested) {
        return new Sight(true, 0, 0, around, inReach, false, harvested);
    }

    private static Sight summoning(boolean close) {
        return new Sight(true, 0, 0, 0, 0, close, 0);
    }

    @Test
    void dragonDeadOnFirstTickFailsTheRitual() {
        CoreFactory core = CoreFactories.load();
        // createRitual(null) starts from the beginning. A dead dragon on the first tick aborts and
        // fails, and later ticks only report finished without aborting again.
        ManipulatorRitual ritual = core.transportRules().createRitual(null);
        Orders orders = ritual.tick(new Sight(false, 0, 0, 0, 0, false, 0));
        assertTrue(orders.abort());
        assertTrue(orders.finished());
        assertEquals(Stage.FAILED, ritual.state().stage());
        Orders after = ritual.tick(alive());
        assertFalse(after.abort());
        assertTrue(after.finished());
    }

    @Test
    void ascendRisesOverSixtyTicksThenBindShieldsEveryEighthTick() {
        ManipulatorRitual ritual = rules.createRitual(State.START);
        // Ascent climbs linearly, 0.5 at tick 30 and 1.0 at tick 60, which is also the tick that
        // moves to BIND with all counters reset.
        for (int tick = 1; tick < 30; tick++) ritual.tick(alive());
        assertEquals(0.5, ritual.tick(alive()).ascent(), 1e-9);
        for (int tick = 31; tick < 60; tick++) ritual.tick(alive());
        assertEquals(Stage.ASCEND, ritual.state().stage());
        assertEquals(1.0, ritual.tick(alive()).ascent());
        assertEquals(new State(Stage.BIND, 0, 0, 0, 0), ritual.state());

        int shields = 0;
        // With 3 unshielded crystals, 17 bind ticks yield 3 shield orders, consistent with one on
        // ticks 0, 8 and 16.
        for (int tick = 0; tick < 17; tick++) {
            if (ritual.tick(binding(3, 0)).shieldCrystal()) shields++;
        }
        assertEquals(3, shields);
        // Once none are unshielded the ritual moves to HARVEST even with 2 crystals missing,
        // setting the harvest target (fourth field) to 72.
        assertFalse(ritual.tick(binding(0, 2)).shieldCrystal());
        assertEquals(new State(Stage.HARVEST, 0, 0, 72, 0), ritual.state());
    }

    @Test
    void harvestSpawnsAndReapsOnItsIntervalsUntilTheTargetIsMet() {
        // With a target of 48 and 4 around and 5 in reach, the first tick orders 3 spawns and 2
        // harvests; the next tick orders neither, so both run on intervals.
        ManipulatorRitual ritual = rules.createRitual(new State(Stage.HARVEST, 0, 0, 48, 0));
        Orders first = ritual.tick(harvesting(4, 5, 0));
        assertEquals(3, first.spawnEndermen());
        assertEquals(2, first.harvest());
        Orders quiet = ritual.tick(harvesting(4, 5, 2));
        assertEquals(0, quiet.spawnEndermen());
        assertEquals(0, quiet.harvest());
        for (int tick = 2; tick < 10; tick++) ritual.tick(harvesting(4, 5, 0));
        // Tick 10 harvests again but is limited to the single enderman in reach.
        assertEquals(1, ritual.tick(harvesting(4, 1, 0)).harvest());
        for (int tick = 11; tick < 20; tick++) ritual.tick(harvesting(4, 5, 0));
        // Tick 20 is a spawn tick, but 10 endermen already around suppress spawning.
        assertEquals(0, ritual.tick(harvesting(10, 0, 0)).spawnEndermen());
        // The harvested total is 2, counted from the Sight reports, not from the orders issued.
        assertEquals(new State(Stage.HARVEST, 21, 2, 48, 0), ritual.state());

        // 45 more makes 47, still short of 48; one more meets the target and moves to SUMMON with
        // the total kept and the tick counter reset.
        ritual.tick(harvesting(4, 5, 45));
        assertEquals(Stage.HARVEST, ritual.state().stage());
        ritual.tick(harvesting(4, 5, 1));
        assertEquals(new State(Stage.SUMMON, 0, 48, 48, 0), ritual.state());
    }

    @Test
    void harvestGivesUpAfterTwelveThousandTicks() {
        // The tick that brings the counter to 12,000 still harvests; the one after it aborts and
        // fails.
        ManipulatorRitual late = rules.createRitual(new State(Stage.HARVEST, 11_999, 0, 48, 0));
        late.tick(harvesting(0, 0, 0));
        assertEquals(Stage.HARVEST, late.state().stage());
        Orders orders = late.tick(harvesting(0, 0, 0));
        assertTrue(orders.abort());
        assertEquals(Stage.FAILED, late.state().stage());
    }

    @Test
    void summonDrainsFasterWhenCloseThenReleasesAndFinishes() {
        // Drain rises 1 per tick while the dragon is far and 4 while close (630 to 631 to 635).
        // After the next close tick, the one after that orders extraction instead of calling the
        // dragon and enters RELEASE.
        ManipulatorRitual ritual = rules.createRitual(new State(Stage.SUMMON, 0, 48, 48, 630));
        Orders far = ritual.tick(summoning(false));
        assertTrue(far.callDragon());
        assertEquals(631, ritual.state().drain());
        ritual.tick(summoning(true));
        assertEquals(635, ritual.state().drain());
        ritual.tick(summoning(true));
        Orders extract = ritual.tick(summoning(true));
        assertTrue(extract.extract());
        assertFalse(extract.callDragon());
        assertEquals(Stage.RELEASE, ritual.state().stage());

        Sight dragonGone = new Sight(false, 0, 0, 0, 0, false, 0);
        // RELEASE runs on even with the dragon gone: 38 more ticks report not finished, and the
        // next finishes without aborting.
        for (int tick = 2; tick < 40; tick++) {
            assertFalse(ritual.tick(dragonGone).finished());
        }
        Orders last = ritual.tick(dragonGone);
        assertTrue(last.finished());
        assertFalse(last.abort());
        assertEquals(Stage.FINISHED, ritual.state().stage());
    }

    @Test
    void restoreRestartsEndedOrTargetlessRitualsAndKeepsOthers() {
        // FINISHED and FAILED states, and a zero harvest target, restart from START; a mid-harvest
        // state with a target is kept. State itself rejects a negative drain.
        assertEquals(State.START, rules.createRitual(new State(Stage.FINISHED, 5, 48, 48, 640)).state());
        assertEquals(State.START, rules.createRitual(new State(Stage.FAILED, 5, 3, 48, 0)).state());
        assertEquals(State.START, rules.createRitual(new State(Stage.HARVEST, 5, 3, 0, 0)).state());
        State midway = new State(Stage.HARVEST, 5, 3, 60, 0);
        assertEquals(midway, rules.createRitual(midway).state());
        assertThrows(IllegalArgumentException.class, () -> new State(Stage.SUMMON, 0, 0, 48, -1));
    }
}

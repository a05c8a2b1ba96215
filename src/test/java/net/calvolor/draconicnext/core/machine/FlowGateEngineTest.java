/*
 * Exercises the flow gate controller: configure sets a low and a high bound and a Response curve,
 * target maps a 0–15 signal between them, and limit, available and consume enforce a per-tick
 * budget that ramps up after use. snapshotBudget and restoreBudget save and roll back that budget,
 * and configure resets it.
 */
package net.calvolor.draconicnext.core.machine;

import static org.junit.jupiter.api.Assertions.*;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.api.machine.FlowGateController.Budget;
import net.calvolor.draconicnext.api.machine.FlowGateController.Response;
import org.junit.jupiter.api.Test;

class FlowGateEngineTest {
    private static FlowGateController gate(long low, long high, Response response) {
        var gate = CoreFactories.load().createFlowGate();
        gate.configure(low, high, response);
        return gate;
    }

    @Test
    void loadedGateScalesTargetBySignalSquared() {
        CoreFactory core = CoreFactories.load();
        var gate = core.createFlowGate();
        gate.configure(0, 22_500, Response.SMOOTH);
        // SMOOTH scales the span by (signal/15)²: signal 5 gives 22 500 × 25 / 225 = 2 500.
        assertEquals(22_500, gate.target(15));
        assertEquals(2_500, gate.target(5));
        assertEquals(0, gate.target(0));
    }

    @Test
    void responsesMapSignalToTarget() {
        var switched = gate(10, 500, Response.SWITCH);
        // SWITCH gives the low bound at signal 0 and the high bound for any positive signal.
        assertEquals(10, switched.target(0));
        assertEquals(500, switched.target(1));
        assertEquals(500, switched.target(15));

        var inverted = gate(0, 22_500, Response.INVERTED);
        assertEquals(22_500, inverted.target(0));
        assertEquals(0, inverted.target(15));
        // INVERTED uses the remaining signal: 15 - 5 = 10, so 22 500 × 100 / 225 = 10 000.
        assertEquals(10_000, inverted.target(5));

        // 1 000 × 49 / 225 is about 217.8, so the result rounds down.
        assertEquals(217, gate(0, 1_000, Response.SMOOTH).target(7));
        var falling = gate(1_000, 100, Response.SMOOTH);
        assertEquals(1_000, falling.target(0));
        assertEquals(100, falling.target(15));
        // A high bound below the low one still interpolates: 1 000 - 900 × 25 / 225 = 900.
        assertEquals(900, falling.target(5));

        var huge = gate(0, Long.MAX_VALUE, Response.SMOOTH);
        assertEquals(Long.MAX_VALUE, huge.target(15));
        // Full signal returns exactly Long.MAX_VALUE even though the span times 225 exceeds a
        // long, and signal 1 gives Long.MAX_VALUE / 225 rounded down.
        assertEquals(40_992_764_608_243_448L, huge.target(1));

        assertThrows(IllegalArgumentException.class, () -> switched.target(-1));
        assertThrows(IllegalArgumentException.class, () -> switched.target(16));
        assertThrows(IllegalArgumentException.class, () -> switched.configure(-1, 10, Response.SMOOTH));
        assertThrows(IllegalArgumentException.class, () -> switched.configure(0, -1, Response.SMOOTH));
        assertThrows(NullPointerException.class, () -> switched.configure(0, 10, null));
    }

    @Test
    void limitRampsUpOverTenTicksAndDropsAtOnce() {
        var gate = gate(0, 1_000, Response.SWITCH);
        gate.consume(0, 0, 0, 1);
        // After use at tick 0 the limit grows by 101 per elapsed tick (1 → 101, 5 → 505) and is
        // capped at the target from tick 10; an earlier tick gives the full target.
        assertEquals(101, gate.limit(1, 15));
        assertEquals(505, gate.limit(5, 15));
        assertEquals(1_000, gate.limit(10, 15));
        assertEquals(1_000, gate.limit(11, 15));
        assertEquals(1_000, gate.limit(-1, 15));

        gate.consume(3, 15, 100, 1);
        // The snapshot holds the tick 3, the 100 just consumed and 303, three ticks of the
        // 101-per-tick ramp.
        assertEquals(new Budget(3, 100, 303), gate.snapshotBudget());
        assertEquals(303, gate.limit(3, 15));
        // A zero signal drops the limit to 0 at once, while tick 4 at full signal resumes the ramp
        // at 404.
        assertEquals(0, gate.limit(3, 0));
        assertEquals(404, gate.limit(4, 15));
        assertEquals(0, gate.limit(4, 0));
    }

    @Test
    void budgetIsPerTickTimesConnectionsAndOverdrawThrows() {
        var gate = gate(0, 100, Response.SWITCH);
        // The per-tick allowance is the target times connections, 100 × 3 = 300, capped by the
        // offered 40 when that is smaller.
        assertEquals(300, gate.available(5, 15, 1_000, 3));
        assertEquals(40, gate.available(5, 15, 40, 3));
        gate.consume(5, 15, 250, 3);
        assertEquals(50, gate.available(5, 15, 1_000, 3));
        assertEquals(0, gate.available(5, 0, 1_000, 3));

        var before = gate.snapshotBudget();
        // Taking 51 when 50 remain throws and leaves the budget untouched; a new tick brings back
        // the full 300.
        assertThrows(IllegalArgumentException.class, () -> gate.consume(5, 15, 51, 3));
        assertEquals(before, gate.snapshotBudget());
        assertEquals(300, gate.available(6, 15, 1_000, 3));

        assertThrows(IllegalArgumentException.class, () -> gate.available(5, 15, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> gate.available(5, 15, 10, 0));
        assertThrows(IllegalArgumentException.class, () -> gate.consume(5, 15, -1, 1));

        var open = gate(0, Long.MAX_VALUE, Response.SWITCH);
        // Long.MAX_VALUE times 4 connections saturates at Long.MAX_VALUE instead of overflowing.
        assertEquals(Long.MAX_VALUE, open.available(0, 15, Long.MAX_VALUE, 4));
    }

    @Test
    void restoreBudgetRollsBackAndConfigureResets() {
        var gate = gate(0, 100, Response.SWITCH);
        gate.consume(7, 15, 30, 1);
        var saved = gate.snapshotBudget();
        gate.consume(7, 15, 70, 1);
        assertEquals(0, gate.available(7, 15, 100, 1));
        // Rolling back to the snapshot taken after 30 makes 70 available again.
        gate.restoreBudget(saved);
        assertEquals(70, gate.available(7, 15, 100, 1));
        assertThrows(NullPointerException.class, () -> gate.restoreBudget(null));

        gate.configure(0, 200, Response.SMOOTH);
        // Reconfiguring clears the budget to IDLE, so the new high bound is available at once.
        assertEquals(Budget.IDLE, gate.snapshotBudget());
        assertEquals(200, gate.available(7, 15, 1_000, 1));
    }
}

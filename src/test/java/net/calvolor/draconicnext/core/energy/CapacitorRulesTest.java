/*
 * Checks the capacitor rules from the core factory: how a tier and capacity level pick a store's
 * limits, which tier and level pairs are accepted, how the four charge modes cycle and choose
 * which slots get charged, the order in which items are charged, and the tier 2 store whose amount
 * never changes. Each test reads its results through the rules object taken from the factory
 * field.
 */
package net.calvolor.draconicnext.core.energy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.energy.CapacitorRules;
import net.calvolor.draconicnext.api.energy.CapacitorRules.Slot;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

class CapacitorRulesTest {
    private final CoreFactory core = CoreFactories.load();
    private final CapacitorRules rules = core.capacitorRules();

    @Test
    void capacitorStoreScalesWithCapacityLevel() {
        // Tier 1 at capacity level 3, its highest, gives 1,100,000,000 capacity with 25,000,000
        // receive and extract limits, and a new store starts empty.
        EnergyStore draconic = CoreFactories.load().capacitorRules().create(1, 3);
        assertEquals(new EnergyLimits(1_100_000_000L, 25_000_000L, 25_000_000L), draconic.limits());
        assertEquals(0, draconic.amount());
    }

    @Test
    void tiersAndLevelsAreBounded() {
        assertEquals(new EnergyLimits(40_000_000L, 5_000_000L, 5_000_000L), rules.create(0, 0).limits());
        // maxCapacityLevel is the highest level create accepts for a tier: 2 for tier 0, 3 for
        // tier 1 and 0 for tier 2.
        assertEquals(2, rules.maxCapacityLevel(0));
        assertEquals(3, rules.maxCapacityLevel(1));
        assertEquals(0, rules.maxCapacityLevel(2));
        // Levels above that maximum, negative levels, and tiers outside 0 to 2 all throw, both in
        // create and in maxCapacityLevel.
        assertThrows(IllegalArgumentException.class, () -> rules.create(0, 3));
        assertThrows(IllegalArgumentException.class, () -> rules.create(1, 4));
        assertThrows(IllegalArgumentException.class, () -> rules.create(2, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.create(0, -1));
        assertThrows(IllegalArgumentException.class, () -> rules.create(3, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.create(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.maxCapacityLevel(3));
    }

    @Test
    void modesCycleAndSelectSlots() {
        assertEquals(4, rules.modes());
        // cycleMode steps to the next mode and wraps from 3 back to 0, and values outside 0 to 3
        // are rejected rather than wrapped.
        assertEquals(1, rules.cycleMode(0));
        assertEquals(0, rules.cycleMode(3));
        assertThrows(IllegalArgumentException.class, () -> rules.cycleMode(4));
        assertThrows(IllegalArgumentException.class, () -> rules.cycleMode(-1));

        // Mode 0 charges no slot. Mode 1 charges worn and held items, mode 2 adds the hotbar but
        // not the inventory, and mode 3 charges every slot.
        for (Slot slot : Slot.values()) assertFalse(rules.shouldCharge(0, slot));
        assertTrue(rules.shouldCharge(1, Slot.WORN));
        assertTrue(rules.shouldCharge(1, Slot.HELD));
        assertFalse(rules.shouldCharge(1, Slot.HOTBAR));
        assertTrue(rules.shouldCharge(2, Slot.HOTBAR));
        assertFalse(rules.shouldCharge(2, Slot.INVENTORY));
        for (Slot slot : Slot.values()) assertTrue(rules.shouldCharge(3, slot));
        assertThrows(IllegalArgumentException.class, () -> rules.shouldCharge(4, Slot.WORN));
    }

    @Test
    void chargeOrderIsEmptiestFirstWithoutFullSlots() {
        // chargeOrder takes fill fractions and returns indices. Here index 3 (0.2) comes before
        // index 0 (0.5), index 2 (-1.0) is placed last and index 1 (1.0) is dropped as full.
        assertArrayEquals(new int[]{3, 0, 2}, rules.chargeOrder(new double[]{0.5, 1.0, -1.0, 0.2}));
        // Equal fills keep their input order (1 before 3, 0 before 2), and 1.5 is dropped like a
        // full slot.
        assertArrayEquals(new int[]{1, 3, 0, 2}, rules.chargeOrder(new double[]{0.7, 0.0, 0.7, 0.0, 1.5}));
        assertArrayEquals(new int[0], rules.chargeOrder(new double[0]));
        // An empty array gives an empty order, and a NaN fill throws instead of being sorted.
        assertThrows(IllegalArgumentException.class, () -> rules.chargeOrder(new double[]{0.5, Double.NaN}));
    }

    @Test
    void creativeStoreIsEndlessAndImmutable() {
        // The tier 2 store holds Long.MAX_VALUE >> 1, and insert and extract report the whole
        // request as moved while the amount stays the same.
        EnergyStore creative = rules.create(2, 0);
        long amount = creative.amount();
        assertEquals(Long.MAX_VALUE >> 1, amount);
        assertEquals(1_000_000L, creative.insert(1_000_000L, false));
        assertEquals(1_000_000L, creative.extract(1_000_000L, false));
        assertEquals(amount, creative.amount());
        assertThrows(IllegalArgumentException.class, () -> creative.extract(-1, false));

        // Restoring its own snapshot or configuring its own limits is accepted, but any other
        // state or limits throws, so the amount cannot be changed this way.
        creative.restore(creative.snapshot());
        creative.configure(creative.limits());
        assertThrows(IllegalArgumentException.class,
                () -> creative.restore(new EnergyState(0, creative.limits())));
        assertThrows(IllegalArgumentException.class, () -> creative.configure(new EnergyLimits(100)));
        assertEquals(amount, creative.amount());

        EnergyStore target = core.createEnergyStore(new EnergyLimits(500, 200, 200));
        // As a transfer source it is bounded only by the target's 200 receive limit, and its own
        // amount is still unchanged afterwards.
        assertEquals(200, core.transferEnergy(creative, target, 1000));
        assertEquals(200, target.amount());
        assertEquals(amount, creative.amount());
    }
}

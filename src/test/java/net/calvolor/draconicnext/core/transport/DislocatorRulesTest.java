/*
 * Checks the dislocator side of the transport rules: the charge and strain cost of a basic trip
 * per use, whether the holder can bear that strain or spend the charges, fuel for advanced trips
 * and pearl refuelling, arithmetic for moving through a destination list, bound cooldowns, and the
 * two magnet profiles. Each assertion fixes an exact value or an IllegalArgumentException for
 * negative, NaN or infinite input.
 */
package net.calvolor.draconicnext.core.transport;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.api.transport.TransportRules.TripCost;
import net.calvolor.draconicnext.api.transport.TransportRules.Use;

class DislocatorRulesTest {
    private final TransportRules rules = CoreFactories.load().transportRules();

    @Test
    void basicSelfTripCostsOneChargeAndDistanceStrain() {
        CoreFactory core = CoreFactories.load();
        // A self trip of 600 blocks costs 1 charge and strain 3.0. Strain is 1.0 below 256 and 2.0
        // at 256, consistent with one step per 256 blocks, and it tops out at 4.0.
        assertEquals(new TripCost(1, 3.0F, 0), core.transportRules().basicTrip(Use.SELF, 600, false));
    }

    @Test
    void basicTripStrainStepsAndCapsAndOtherUsesAreFlat() {
        assertEquals(1.0F, rules.basicTrip(Use.SELF, 255.9, false).strain());
        assertEquals(2.0F, rules.basicTrip(Use.SELF, 256, false).strain());
        assertEquals(4.0F, rules.basicTrip(Use.SELF, 100_000, false).strain());
        // For SELF the boolean doubles the charge to 2 and sets strain straight to 4.0, even at
        // distance 0.
        assertEquals(new TripCost(2, 4.0F, 0), rules.basicTrip(Use.SELF, 0, true));
        // Here the other uses ignore distance and the boolean: SEND costs 2 charges, PEDESTAL and
        // PORTAL 1, none with strain.
        assertEquals(new TripCost(2, 0.0F, 0), rules.basicTrip(Use.SEND, 5000, false));
        assertEquals(new TripCost(1, 0.0F, 0), rules.basicTrip(Use.PEDESTAL, 5000, true));
        assertEquals(new TripCost(1, 0.0F, 0), rules.basicTrip(Use.PORTAL, 0, false));
        // Distance is validated even for SEND, whose cost does not depend on it.
        assertThrows(IllegalArgumentException.class, () -> rules.basicTrip(Use.SELF, -1, false));
        assertThrows(IllegalArgumentException.class, () -> rules.basicTrip(Use.SEND, Double.NaN, false));
        assertThrows(IllegalArgumentException.class, () -> rules.basicTrip(Use.SELF, Double.POSITIVE_INFINITY, false));
    }

    @Test
    void strainMustLeaveFourHealthUnlessFree() {
        // Health minus strain must stay at least 4 (10 - 6 passes, 10 - 6.5 fails), but zero
        // strain passes even at health 1.
        assertTrue(rules.canBearStrain(10.0F, 6.0F));
        assertFalse(rules.canBearStrain(10.0F, 6.5F));
        assertTrue(rules.canBearStrain(1.0F, 0.0F));
        assertThrows(IllegalArgumentException.class, () -> rules.canBearStrain(Float.NaN, 1.0F));
        assertThrows(IllegalArgumentException.class, () -> rules.canBearStrain(10.0F, -1.0F));
    }

    @Test
    void pedestalAndPortalMustKeepAChargeInReserve() {
        // SELF may spend its last charge, while PORTAL and PEDESTAL need more charges than the
        // cost so that one is left over.
        assertTrue(rules.canSpendCharges(Use.SELF, 1, 1));
        assertFalse(rules.canSpendCharges(Use.SEND, 1, 2));
        assertFalse(rules.canSpendCharges(Use.PORTAL, 1, 1));
        assertTrue(rules.canSpendCharges(Use.PORTAL, 2, 1));
        assertFalse(rules.canSpendCharges(Use.PEDESTAL, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.canSpendCharges(Use.SELF, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.canSpendCharges(Use.SELF, 1, -1));
    }

    @Test
    void advancedFuelStepsPerKilometreCapsAndDoublesForSentPlayers() {
        CoreFactory core = CoreFactories.load();
        // Fuel is 1 below 1024 blocks and 2 at 1024, reaching a cap of 4 by 5000. The first flag
        // gives 5 at distance 0, and the second flag doubles either figure (4 to 8, 5 to 10).
        assertEquals(8, core.transportRules().advancedTripFuel(5000, false, true));
        assertEquals(1, rules.advancedTripFuel(1023, false, false));
        assertEquals(2, rules.advancedTripFuel(1024, false, false));
        assertEquals(4, rules.advancedTripFuel(5000, false, false));
        assertEquals(5, rules.advancedTripFuel(0, true, false));
        assertEquals(10, rules.advancedTripFuel(0, true, true));
        assertThrows(IllegalArgumentException.class, () -> rules.advancedTripFuel(-0.5, false, false));
    }

    @Test
    void refuelTakesOnlyWholePearlsTheTankHasRoomFor() {
        // The tank holds 512 and only whole pearls are taken: at 480 with 16 per pearl there is
        // room for exactly 2 pearls (32). At 500 with 20 per pearl there is room for none, since a
        // partial pearl is not consumed. A stack of 3 limits the take to 3.
        assertEquals(16, rules.pearlsToConsume(0, rules.refuelRequest(true), 100, 20));
        assertEquals(1, rules.pearlsToConsume(0, rules.refuelRequest(false), 100, 20));
        assertEquals(3, rules.pearlsToConsume(0, 16, 3, 20));
        assertEquals(2, rules.pearlsToConsume(480, 16, 100, 16));
        assertEquals(0, rules.pearlsToConsume(500, 16, 100, 20));
        assertEquals(0, rules.pearlsToConsume(600, 16, 100, 20));
        assertEquals(160, rules.fuelAfterRefuel(100, 3, 20));
        assertEquals(512, rules.fuelAfterRefuel(500, 2, 20));
        // Integer.MAX_VALUE pearls at 1000 each exceed int range, yet the result is still clamped
        // to 512.
        assertEquals(512, rules.fuelAfterRefuel(100, Integer.MAX_VALUE, 1000));
        assertThrows(IllegalArgumentException.class, () -> rules.pearlsToConsume(0, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.pearlsToConsume(0, -1, 1, 20));
        assertThrows(IllegalArgumentException.class, () -> rules.fuelAfterRefuel(-1, 1, 20));
        assertThrows(IllegalArgumentException.class, () -> rules.fuelAfterRefuel(0, 1, 0));
    }

    @Test
    void destinationSelectionClampsCyclesAndMovesWithinTheList() {
        // An out-of-range selection is clamped before stepping: 9 in a list of 3 becomes 2, and
        // one step wraps it to 0. An empty list always gives 0.
        assertEquals(64, rules.maxDestinations());
        assertEquals(2, rules.clampSelection(5, 3));
        assertEquals(0, rules.clampSelection(-1, 3));
        assertEquals(0, rules.clampSelection(4, 0));
        assertEquals(0, rules.cycleSelection(2, 3, 1));
        assertEquals(2, rules.cycleSelection(0, 3, -1));
        assertEquals(2, rules.cycleSelection(1, 3, 7));
        assertEquals(1, rules.cycleSelection(1, 3, 0));
        assertEquals(0, rules.cycleSelection(9, 3, 1));
        assertEquals(0, rules.cycleSelection(0, 0, 1));
        // -1 means no move: the first entry cannot go up, the last cannot go down, and indexes
        // outside the list are refused.
        assertEquals(-1, rules.moveTarget(0, 3, true));
        assertEquals(1, rules.moveTarget(0, 3, false));
        assertEquals(1, rules.moveTarget(2, 3, true));
        assertEquals(-1, rules.moveTarget(2, 3, false));
        assertEquals(-1, rules.moveTarget(3, 3, true));
        assertEquals(-1, rules.moveTarget(-1, 3, false));
        // Removing index 0 shifts a selection of 2 down to 1, and the result is kept inside the
        // list, 0 when it is empty.
        assertEquals(3, rules.selectionAfterRemove(4, 4, 4));
        assertEquals(1, rules.selectionAfterRemove(2, 0, 3));
        assertEquals(0, rules.selectionAfterRemove(0, 0, 0));
    }

    @Test
    void boundCooldownFavoursPlayerLinksThenDimensionChanges() {
        CoreFactory core = CoreFactories.load();
        // The first flag alone decides on 200; without it the second flag doubles 60 to 120.
        assertEquals(120, core.transportRules().boundCooldown(false, true));
        assertEquals(60, rules.boundCooldown(false, false));
        assertEquals(200, rules.boundCooldown(true, true));
        assertEquals(200, rules.boundCooldown(true, false));
    }

    @Test
    void advancedMagnetOutreachesTheBasicOne() {
        CoreFactory core = CoreFactories.load();
        TransportRules.MagnetProfile basic = core.transportRules().magnet(false);
        TransportRules.MagnetProfile advanced = core.transportRules().magnet(true);
        assertEquals(7.0, basic.range());
        assertEquals(15.0, advanced.range());
        assertEquals(12, basic.itemsPerPulse());
        assertEquals(32, advanced.itemsPerPulse());
        assertEquals(80_000L, basic.capacity());
        assertEquals(400_000L, advanced.capacity());
        assertEquals(4, basic.filterSlots());
        assertEquals(9, advanced.filterSlots());
    }
}

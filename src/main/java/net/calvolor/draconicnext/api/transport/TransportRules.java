/*
 * Gathers the rules for teleport and portal devices: trip and fuel costs, cooldowns, handling of
 * destination-list indexes, portal frame scanning and arrival, pedestal timing, magnet settings
 * and the ritual factory. Portal scanning reads positions only through the PortalCells callback
 * and returns a PortalScan that owns its own copy of the cell list. portalArrival tests candidate
 * spots only through the headroom predicate. As a result, neither method takes a world object.
 */
package net.calvolor.draconicnext.api.transport;

import java.util.List;
import java.util.function.Predicate;

import net.calvolor.draconicnext.api.crystal.GridPosition;

public interface TransportRules {
    int basicCharges();

    /**
     * The returned TripCost rejects negative charges, negative cooldown and strain that is
     * negative or not finite; TripCost.FREE is the all-zero cost.
     */
    TripCost basicTrip(TransportRules.Use use, double distance, boolean changedDimension);

    boolean canBearStrain(float health, float strain);

    boolean canSpendCharges(TransportRules.Use use, int current, int cost);

    int fuelCapacity();

    int advancedTripFuel(double distance, boolean crossDimension, boolean otherPlayer);

    int pearlsToConsume(int fuel, int requested, int available, int chargePerPearl);

    int fuelAfterRefuel(int fuel, int pearls, int chargePerPearl);

    int refuelRequest(boolean bulk);

    int boundCooldown(boolean playerLink, boolean crossDimension);

    int boundReportInterval();

    int maxDestinations();

    int maxNameLength();

    /**
     * These index helpers receive the destination count as an argument instead of reading a list.
     * selectionAfterRemove takes the count after removal, so the caller removes the entry first.
     */
    int clampSelection(int selected, int destinations);

    int cycleSelection(int selected, int destinations, int direction);

    int moveTarget(int index, int count, boolean up);

    int selectionAfterRemove(int selected, int removed, int countAfter);

    TransportRules.PortalScan scanPortal(GridPosition controller, TransportRules.PortalCells cells);

    GridPosition portalArrival(List<GridPosition> cells, Predicate<GridPosition> headroom);

    TransportRules.PortalTiming portalTiming();

    int pedestalRechargeInterval();

    TransportRules.MagnetProfile magnet(boolean upgraded);

    ManipulatorRitual createRitual(ManipulatorRitual.State saved);

    enum Cell {
        OPEN,
        FRAME,
        BLOCKED
    }

    record MagnetProfile(
            double range,
            double glide,
            double deliver,
            int pulseInterval,
            int itemsPerPulse,
            long capacity,
            long energyPerItem,
            long energyPerOrb,
            int filterSlots,
            double inhibitorRadius,
            double rivalRadius) {
    }

    enum PortalPlane {
        X,
        Y,
        Z
    }

    enum Use {
        SELF,
        SEND,
        PEDESTAL,
        PORTAL
    }

    record TripCost(int charges, float strain, int cooldown) {
        /**
         * Shared zero cost; records are immutable, so one instance serves every caller.
         */
        public static final TripCost FREE = new TripCost(0, 0.0F, 0);

        public TripCost(int charges, float strain, int cooldown) {
            if (charges < 0 || cooldown < 0 || !Float.isFinite(strain) || strain < 0.0F) {
                throw new IllegalArgumentException("Invalid trip cost");
            }
            this.charges = charges;
            this.strain = strain;
            this.cooldown = cooldown;
        }
    }

    record PortalTiming(
            int reentryCooldown,
            int arrivalGrace,
            int travellersPerTick,
            int ignitionRetry,
            int linkRefresh) {
    }

    record PortalScan(PortalPlane plane, List<GridPosition> cells) {
        public PortalScan {
            // List.copyOf makes an unmodifiable copy and throws on a null list or a null element,
            // so later changes to the caller's list do not reach the scan.
            cells = List.copyOf(cells);
        }
    }

    /**
     * Lets scanPortal classify any block position as OPEN, FRAME or BLOCKED without being handed
     * the world.
     */
    @FunctionalInterface
    interface PortalCells {
        TransportRules.Cell at(int x, int y, int z);
    }
}

/*
 * Implements the transport rules as plain calculations over constants: trip costs in charges,
 * health strain and fuel, refuel arithmetic bounded by a fuel capacity of 512, cooldowns, and
 * index helpers for a destination list. Portal detection starts in scanPortal, which tries each
 * open neighbour of a receptacle and hands it to fill for a bounded flood fill within one plane.
 * portalArrival then picks a landing cell from the interior that scanPortal returns. Apart from
 * createRitual, which builds a new object from saved state, no method keeps state between calls.
 */
package net.calvolor.draconicnext.core.transport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual;
import net.calvolor.draconicnext.api.transport.TransportRules;

/**
 * The canonical transport rules as pure functions.
 */
public final class TransportEngine implements TransportRules {
    private static final int BASIC_CHARGES = 32, FUEL_CAPACITY = 512;
    private static final float STRAIN_RESERVE = 4.0F, STRAIN_CAP = 4.0F;
    private static final double STRAIN_STEP = 256.0, FUEL_STEP = 1024.0;
    private static final int FUEL_CAP_SAME_DIMENSION = 4, FUEL_CROSS_DIMENSION = 5;
    private static final int BULK_PEARLS = 16, MAX_DESTINATIONS = 64, NAME_LENGTH = 32;
    /**
     * The products give PAIR_COOLDOWN 60, PLAYER_COOLDOWN 200 and REPORT_INTERVAL 40, and TIMING
     * reuses the last two, so the portal timing matches the bound cooldown and report interval.
     */
    private static final int PAIR_COOLDOWN = 6 * 10, PLAYER_COOLDOWN = 10 * 20, REPORT_INTERVAL = 2 * 20;
    private static final PortalTiming TIMING = new PortalTiming(2 * 20, 20, 4, REPORT_INTERVAL, PLAYER_COOLDOWN);

    /**
     * The basic and advanced profiles differ only in their first, second, fifth, sixth and ninth
     * values.
     */
    private static final MagnetProfile BASIC_MAGNET = new MagnetProfile(
            7.0, 1.0, 1.25, 4, 12, 80_000L, 6L, 1L, 4, 4.0, 2.5);
    private static final MagnetProfile ADVANCED_MAGNET = new MagnetProfile(
            15.0, 2.0, 1.25, 4, 32, 400_000L, 6L, 1L, 9, 4.0, 2.5);

    @Override
    public int basicCharges() {
        return BASIC_CHARGES;
    }

    @Override
    public TripCost basicTrip(Use use, double distance, boolean crossDimension) {
        requireDistance(distance);
        // Self trips within a dimension strain min(4, 1 + floor(distance / 256)), so a distance of
        // 600 gives 3 and anything from 768 up gives 4, while cross-dimension self trips cost 2
        // charges and the full 4 strain; the third cost value is 0 in every case.
        return switch (use) {
            case SELF -> crossDimension
                    ? new TripCost(2, STRAIN_RESERVE, 0)
                    : new TripCost(1, (float) Math.min(STRAIN_CAP, 1.0 + Math.floor(distance / STRAIN_STEP)), 0);
            case SEND -> new TripCost(2, 0.0F, 0);
            case PEDESTAL, PORTAL -> new TripCost(1, 0.0F, 0);
        };
    }

    @Override
    public boolean canBearStrain(float health, float strain) {
        if (!Float.isFinite(health) || health < 0.0F
                || !Float.isFinite(strain) || strain < 0.0F) {
            throw new IllegalArgumentException("Invalid strain check");
        }
        // Zero strain is allowed at any health; otherwise at least 4 health must remain, so health
        // 7 bears strain 3 but not strain 4.
        return strain == 0.0F || health - strain >= STRAIN_RESERVE;
    }

    @Override
    public boolean canSpendCharges(Use use, int remaining, int cost) {
        if (remaining < 0 || cost < 0) {
            throw new IllegalArgumentException("Invalid charge check");
        }
        // Pedestal and portal uses must leave at least one charge behind: with 1 remaining and
        // cost 1 they are refused, while self and send uses are allowed.
        return use == Use.PEDESTAL || use == Use.PORTAL ? remaining > cost : remaining >= cost;
    }

    @Override
    public int fuelCapacity() {
        return FUEL_CAPACITY;
    }

    @Override
    public int advancedTripFuel(double distance, boolean crossDimension, boolean otherPlayer) {
        requireDistance(distance);
        // Same-dimension fuel is min(4, 1 + floor(distance / 1024)), so 2500 blocks costs 3;
        // cross-dimension is a flat 5, and carrying another player doubles either value, up to 10.
        int fuel = crossDimension
                ? FUEL_CROSS_DIMENSION
                : (int) Math.min(FUEL_CAP_SAME_DIMENSION, 1.0 + Math.floor(distance / FUEL_STEP));
        return otherPlayer ? fuel * 2 : fuel;
    }

    @Override
    public int pearlsToConsume(int fuel, int requested, int available, int chargePerPearl) {
        if (chargePerPearl < 1 || requested < 0 || available < 0 || fuel < 0) {
            throw new IllegalArgumentException("Invalid refuel parameters");
        }
        // Only whole pearls that fit are counted, and fuel above capacity leaves no room: fuel 500
        // with 8 per pearl has room for 12 / 8 = 1 pearl, even if 16 are requested.
        int room = Math.max(0, FUEL_CAPACITY - fuel) / chargePerPearl;
        return Math.min(room, Math.min(requested, available));
    }

    @Override
    public int fuelAfterRefuel(int fuel, int pearls, int chargePerPearl) {
        if (chargePerPearl < 1 || pearls < 0 || fuel < 0) {
            throw new IllegalArgumentException("Invalid refuel parameters");
        }
        // Long arithmetic keeps pearls * chargePerPearl from overflowing, and the result is capped
        // at 512, so 500 plus 2 pearls of 8 gives 512, not 516.
        return (int) Math.min(FUEL_CAPACITY, Math.max((long) fuel, fuel + (long) pearls * chargePerPearl));
    }

    @Override
    public int refuelRequest(boolean bulk) {
        return bulk ? BULK_PEARLS : 1;
    }

    @Override
    public int boundCooldown(boolean playerLink, boolean crossDimension) {
        // A player link always takes 200; otherwise a pair link takes 120 across dimensions and 60
        // within one.
        return playerLink ? PLAYER_COOLDOWN : crossDimension ? PAIR_COOLDOWN * 2 : PAIR_COOLDOWN;
    }

    @Override
    public int boundReportInterval() {
        return REPORT_INTERVAL;
    }

    @Override
    public int maxDestinations() {
        return MAX_DESTINATIONS;
    }

    @Override
    public int maxNameLength() {
        return NAME_LENGTH;
    }

    @Override
    public int clampSelection(int selected, int count) {
        // An empty list yields 0; otherwise out-of-range values are pulled to the ends, so 7 with
        // count 5 becomes 4 and -3 becomes 0.
        if (count <= 0) return 0;
        return Math.max(0, Math.min(selected, count - 1));
    }

    @Override
    public int cycleSelection(int selected, int count, int direction) {
        if (count <= 0) return 0;
        // Only the sign of direction matters, and the clamped index wraps around: 4 with count 5
        // and direction +1 gives 0, and 0 with direction -1 gives 4.
        int step = Integer.signum(direction);
        return Math.floorMod(clampSelection(selected, count) + step, count);
    }

    @Override
    public int moveTarget(int index, int count, boolean up) {
        // -1 means no move, either because the index is outside the list or because the move would
        // leave it, such as moving index 0 up.
        if (index < 0 || index >= count) return -1;
        int target = up ? index - 1 : index + 1;
        return target >= 0 && target < count ? target : -1;
    }

    @Override
    public int selectionAfterRemove(int selected, int removed, int countAfter) {
        // Removing an entry above the selection shifts it back one so the same entry stays
        // selected (selected 3, removed 1 gives 2); removing the selected entry keeps the index,
        // clamped to the shorter list.
        return clampSelection(removed < selected ? selected - 1 : selected, countAfter);
    }

    private static final int MAX_PORTAL_CELLS = 21 * 21;
    private static final int MAX_PORTAL_SPAN = 21;
    /**
     * The six unit neighbours, upward first and downward last; scanPortal tries them in this
     * order.
     */
    private static final int[][] STEPS = {{0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}};
    /**
     * Axis indices (0 for x, 1 for y, 2 for z) tried as the portal's normal; scanPortal uses the
     * chosen index to pick the PortalPlane constant.
     */
    private static final int[] PLANE_ORDER = {0, 2, 1};

    @Override
    public PortalScan scanPortal(GridPosition receptacle, PortalCells cells) {
        // Only planes that contain the step are tried, so the receptacle lies in the portal's
        // plane; an opening above the receptacle tries normals x and then z, never y. The first
        // successful fill wins, and null means none was found.
        for (int[] step : STEPS) {
            GridPosition start = new GridPosition(receptacle.x() + step[0], receptacle.y() + step[1], receptacle.z() + step[2]);
            if (cells.at(start.x(), start.y(), start.z()) != Cell.OPEN) continue;
            for (int normal : PLANE_ORDER) {
                if (step[normal] != 0) continue;
                List<GridPosition> interior = fill(start, normal, cells);
                if (interior != null) return new PortalScan(PortalPlane.values()[normal], interior);
            }
        }
        return null;
    }

    private static List<GridPosition> fill(GridPosition start, int normal, PortalCells cells) {
        // The four in-plane unit steps along the two axes other than normal.
        int[][] around = new int[4][];
        int n = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (axis == normal) continue;
            int[] forward = new int[3];
            int[] back = new int[3];
            forward[axis] = 1;
            back[axis] = -1;
            around[n++] = forward;
            around[n++] = back;
        }
        Set<GridPosition> seen = new HashSet<>();
        List<GridPosition> region = new ArrayList<>();
        ArrayDeque<GridPosition> open = new ArrayDeque<>();
        int[] min = {start.x(), start.y(), start.z()};
        int[] max = min.clone();
        seen.add(start);
        open.add(start);
        // Breadth-first fill: FRAME cells bound the region, while a BLOCKED neighbour rejects the
        // whole plane, and so does passing 441 cells or a span of 21 on any axis, so an unenclosed
        // open area fails instead of growing without end.
        while (!open.isEmpty()) {
            GridPosition cell = open.poll();
            region.add(cell);
            // The size is checked after adding, so exactly 441 cells passes and 442 fails.
            if (region.size() > MAX_PORTAL_CELLS) return null;
            int[] at = {cell.x(), cell.y(), cell.z()};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], at[axis]);
                max[axis] = Math.max(max[axis], at[axis]);
                if (max[axis] - min[axis] + 1 > MAX_PORTAL_SPAN) return null;
            }
            for (int[] step : around) {
                GridPosition next = new GridPosition(cell.x() + step[0], cell.y() + step[1], cell.z() + step[2]);
                if (seen.contains(next)) continue;
                Cell kind = cells.at(next.x(), next.y(), next.z());
                if (kind == Cell.FRAME) continue;
                if (kind == Cell.BLOCKED) return null;
                seen.add(next);
                open.add(next);
            }
        }
        return region;
    }

    @Override
    public GridPosition portalArrival(List<GridPosition> cells, Predicate<GridPosition> headroom) {
        // Cells are ranked by lowest y, then by horizontal distance to the centre of all cells
        // (including those without headroom), then by x and z. A cell at y 64 beats any cell at y
        // 65, and null is returned when no cell passes headroom.
        if (cells.isEmpty()) return null;
        double cx = 0, cz = 0;
        for (GridPosition cell : cells) {
            cx += cell.x();
            cz += cell.z();
        }
        double centreX = cx / cells.size(), centreZ = cz / cells.size();
        Comparator<GridPosition> order = Comparator.comparingInt(GridPosition::y)
                .thenComparingDouble(cell -> (cell.x() - centreX) * (cell.x() - centreX) + (cell.z() - centreZ) * (cell.z() - centreZ))
                .thenComparingInt(GridPosition::x)
                .thenComparingInt(GridPosition::z);
        GridPosition best = null;
        for (GridPosition cell : cells) {
            if (!headroom.test(cell)) continue;
            if (best == null || order.compare(cell, best) < 0) best = cell;
        }
        return best;
    }

    private static final int OPEN_GATEWAY_INTERVAL = 20 * 30;

    @Override
    public PortalTiming portalTiming() {
        return TIMING;
    }

    @Override
    public int pedestalRechargeInterval() {
        return OPEN_GATEWAY_INTERVAL;
    }

    @Override
    public MagnetProfile magnet(boolean advanced) {
        return advanced ? ADVANCED_MAGNET : BASIC_MAGNET;
    }

    @Override
    public ManipulatorRitual createRitual(ManipulatorRitual.State saved) {
        // Each call returns a new ritual object built from the saved state.
        return new ManipulatorEngine(saved);
    }

    private static void requireDistance(double distance) {
        // NaN, infinite and negative distances are rejected; zero is allowed and costs the
        // minimum.
        if (!Double.isFinite(distance) || distance < 0.0) {
            throw new IllegalArgumentException("Invalid trip distance");
        }
    }
}

package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ObjLongConsumer;

import net.calvolor.draconicnext.api.crystal.CrystalController;

/** One relaxation step of the pressure load balancer. */
final class CrystalBalancer {
    /** Fraction of the energy-equalizing transfer performed each tick. */
    static final double RELAXATION = 0.5;
    /**
     * Pressures closer than 0.0005 count as equal, so nearly balanced nodes do not trade tiny
     * amounts back and forth.
     */
    static final double DEAD_BAND = 1.0E-3D / 2D;
    private CrystalBalancer() {}

    private record Vessel(CrystalController node, double need) {}

    static long pour(CrystalController self, List<CrystalController> neighbours,
                     ObjLongConsumer<CrystalController> moved) {
        long capacity = self.energy().limits().capacity();
        long stored = self.energy().amount();
        // Nothing moves from an empty or zero-capacity node, or when there are no neighbours.
        if (capacity <= 0 || stored <= 0 || neighbours.isEmpty()) return 0;

        double own = self.pressure();
        List<CrystalController> lower = new ArrayList<>();
        for (CrystalController node : neighbours)
            if (node.energy().limits().capacity() > 0
                    && node.pressure() < own - DEAD_BAND)
                lower.add(node);
        if (lower.isEmpty()) return 0;
        // Ascending order lets the water-line loop stop at the first node that is not below the
        // current level.
        lower.sort(Comparator.comparingDouble(CrystalController::pressure));

        // Fill the emptiest vessels first, never lowering this vessel below
        // the shared water line they are joining.
        double weighted = own * capacity;
        // Level is the capacity-weighted mean pressure of this node and the nodes joined so far.
        // Own 0.8 at capacity 100 plus one neighbour at 0.2 with capacity 100 gives a level of 0.5
        // and a surplus of 30.
        double total = capacity;
        double level = own;
        int used = 0;
        for (CrystalController node : lower) {
            if (node.pressure() >= level) break;
            double size = node.energy().limits().capacity();
            weighted += node.pressure() * size;
            total += size;
            level = weighted / total;
            used++;
        }

        double surplus = (own - level) * capacity;
        if (own - level < DEAD_BAND || surplus < 1) return 0;

        // Respect both sides of the actual 1-tick transaction: target room and
        // the lower of the two link rates.
        List<Vessel> vessels = new ArrayList<>(used);
        double totalNeed = 0.0D;
        for (int i = 0; i < used; i++) {
            CrystalController node = lower.get(i);
            long room = node.energy().limits().capacity() - node.energy().amount();
            long rate = Math.min(self.linkRate(), node.linkRate());
            double need = Math.min((level - node.pressure())
                            * node.energy().limits().capacity(),
                    Math.min(room, rate));
            // Nodes that can take less than one unit are dropped and do not count toward
            // totalNeed.
            if (need < 1) continue;
            vessels.add(new Vessel(node, need));
            totalNeed += need;
        }
        if (vessels.isEmpty()) return 0;
        // Relaxation moves only part of the imbalance per tick so equalized
        // containers do not overshoot the water line.
        double budget = Math.min(surplus * RELAXATION,
                Math.min(stored, totalNeed));
        long sent = 0L;
        for (Vessel vessel : vessels) {
            // Each share is floored, so the requests never add up to more than budget.
            long request = (long) Math.floor(budget * (vessel.need() / totalNeed));
            // Clamped to the live amount, which falls as earlier vessels are served.
            request = Math.max(0L, Math.min(request, self.energy().amount()));
            if (request == 0L) continue;
            long transferred = EnergyTransfer.move(self.energy(), vessel.node().energy(), request, false);
            if (transferred > 0L) {
                moved.accept(vessel.node(), transferred);
                // Saturates at Long.MAX_VALUE instead of overflowing.
                sent += Math.min(Long.MAX_VALUE - sent, transferred);
            }
        }
        return sent;
    }
}

package net.calvolor.draconicnext.api.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.calvolor.draconicnext.api.crystal.GridPosition;

/** Energy core multiblock: tier, shell layout, stabilizers, forming and storage. */
public interface EnergyCoreController {
    int tier();

    Phase phase();

    double formingProgress();

    EnergyStore energy();

    long bandwidth();

    /** The shell blocks, as offsets from the core. */
    List<Requirement> structure();

    int extent();

    double shellRadius();

    int pylonReach();

    StabilizerRule stabilizerRule();

    /** @return the stabilizer anchors found, or an empty list when the rule is not met */
    List<StabilizerAnchor> locateStabilizers(StabilizerProbe probe);

    boolean selectTier(int tier);

    boolean activate(boolean structureValid);

    Event tick(boolean structureValid);

    void deactivate();

    /** Comparator output, 0..15. */
    int signal();

    EnergyCoreState snapshot();

    void restore(EnergyCoreState state);

    /** @return whether the core is formed and online */
    default boolean active() {
        return phase() == Phase.ONLINE;
    }

    /** The eight positions around {@code centre} in the plane square to {@code axis}. */
    static List<GridPosition> ring(GridPosition centre, Axis axis) {
        List<GridPosition> ring = new ArrayList<>(8);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            if (a == 0 && b == 0) continue;
            ring.add(switch (axis) {
                case X -> new GridPosition(centre.x(), centre.y() + a, centre.z() + b);
                case Y -> new GridPosition(centre.x() + a, centre.y(), centre.z() + b);
                case Z -> new GridPosition(centre.x() + a, centre.y() + b, centre.z());
            });
        }
        return ring;
    }

    /** @return the axes whose ring around {@code centre}, and the centre itself, are all free */
    static List<Axis> completeRings(GridPosition centre, Predicate<GridPosition> free) {
        List<Axis> axes = new ArrayList<>();
        if (!free.test(centre)) return axes;
        for (Axis axis : Axis.values()) {
            if (ring(centre, axis).stream().allMatch(free)) axes.add(axis);
        }
        return axes;
    }

    enum Phase { IDLE, FORMING, ONLINE }

    enum Event { NONE, FORMED }

    enum Axis { X, Y, Z }

    enum Material { REDSTONE, DRACONIUM, AWAKENED }

    record Requirement(GridPosition offset, Material material) {
    }

    record StabilizerRule(int count, boolean large, int minDistance, int maxDistance) {
    }

    record StabilizerAnchor(GridPosition offset, Axis axis) {
    }

    /** What stands at a probed offset: nothing usable, a single stabilizer, a ring member, or a ring centre. */
    enum StabilizerKind {
        NONE, SINGLE, MEMBER, LARGE_X, LARGE_Y, LARGE_Z;

        /** The centre of a large stabilizer ring facing along {@code axis}. */
        public static StabilizerKind large(Axis axis) {
            return switch (axis) {
                case X -> LARGE_X;
                case Y -> LARGE_Y;
                case Z -> LARGE_Z;
            };
        }
    }

    @FunctionalInterface
    interface StabilizerProbe {
        StabilizerKind stabilizer(GridPosition offset);
    }
}

package net.calvolor.draconicnext.api.crystal;

import java.util.List;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;

import net.calvolor.draconicnext.api.energy.EnergyStore;

/** A crystal in the energy network: its store, its links and the balancing between them. */
public interface CrystalController {
    GridPosition position();

    int tier();

    EnergyStore energy();

    List<GridPosition> links();

    int maxLinks();

    int linkRange();

    long linkRate();

    Role role();

    void setRole(Role role);

    /** Fill level plus the head of this crystal's role; energy flows towards lower pressure. */
    double pressure();

    boolean canLink(GridPosition target);

    boolean addLink(GridPosition target);

    boolean removeLink(GridPosition target);

    /**
     * Balances energy with the linked crystals that link back.
     * @return the energy moved out of this crystal
     */
    long tick(Function<GridPosition, CrystalController> resolver, ObjLongConsumer<GridPosition> flows);

    CrystalState snapshot();

    void restore(CrystalState state);

    /** Shown flow strength, 0..15: 0 when nothing flows, otherwise the share of {@code maxTransfer}, at least 1. */
    static int flowLevel(double average, long maxTransfer) {
        if (!(average > 0) || maxTransfer <= 0) return 0;
        return (int) Math.clamp(Math.ceil(15.0D * average / maxTransfer), 1, 15);
    }

    enum Role { SOURCE, SINK, RELAY }
}

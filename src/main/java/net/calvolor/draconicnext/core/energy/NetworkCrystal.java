/*
 * Implements the link, storage and balancing state shared by crystal kinds. Each crystal owns an
 * energy store whose per-call receive and extract rates both equal the tier's link rate, plus a
 * list of linked grid positions bounded by a link count and the network's maximum range. On each
 * tick, linked positions are resolved to controllers, and only mutually linked neighbours are
 * handed to CrystalBalancer together with this crystal. Moved amounts are then reported back per
 * position. Restore validates a whole snapshot before mutating anything, and the reserved hook
 * lets subclasses forbid positions as links.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;

import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.CrystalState;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Internal crystal state shared by direct, relay, and wireless controllers. */
abstract class NetworkCrystal implements CrystalController {
    private final GridPosition position;
    private final int tier;
    private final int maxLinks;
    final EnergyStore energy;
    /**
     * Package-visible and mutable so subclasses can consult it, while links() hands other callers
     * a copy.
     */
    final List<GridPosition> links = new ArrayList<>();
    private Role role = Role.RELAY;
    NetworkCrystal(GridPosition position, int tier, int maxLinks, long capacity) {
        this.position = Objects.requireNonNull(position);
        this.tier = CrystalNetwork.checkedTier(tier);
        this.maxLinks = maxLinks;
        if (capacity < 0) throw new IllegalArgumentException("Negative crystal capacity");
        long rate = CrystalNetwork.LINK_RATE[tier];
        this.energy = new LongEnergyStore(new EnergyLimits(capacity, rate, rate));
    }
    @Override public GridPosition position() { return position; }
    @Override public int tier() { return tier; }
    @Override public EnergyStore energy() { return energy; }
    @Override public List<GridPosition> links() { return List.copyOf(links); }
    @Override public int maxLinks() { return maxLinks; }
    @Override public int linkRange() { return CrystalNetwork.LINK_RANGE[tier]; }
    @Override public long linkRate() { return CrystalNetwork.LINK_RATE[tier]; }
    @Override public Role role() { return role; }
    @Override public void setRole(Role role) { this.role = Objects.requireNonNull(role); }

    @Override public double pressure() {
        long capacity = energy.limits().capacity();
        // A zero-capacity store counts as empty instead of dividing by zero, and 500 of 1000 gives
        // 0.5 before the role's head is added.
        double fill = capacity <= 0 ? 0.0D : (double) energy.amount() / capacity;
        return fill + CrystalNetwork.head(role);
    }

    boolean reserved(GridPosition target) { return false; }

    @Override public boolean canLink(GridPosition target) {
        if (target == null || target.equals(position) || reserved(target)
                || !position.within(target, CrystalNetwork.MAX_RANGE)) return false;
        // A target that is already linked passes even at the link limit, so addLink on an existing
        // link returns true without adding a duplicate.
        return links.contains(target) || links.size() < maxLinks;
    }

    @Override public boolean addLink(GridPosition target) {
        if (!canLink(target)) return false;
        if (!links.contains(target)) links.add(target);
        return true;
    }

    @Override public boolean removeLink(GridPosition target) { return links.remove(target); }

    @Override public long tick(Function<GridPosition, CrystalController> resolver,
            ObjLongConsumer<GridPosition> flows) {
        Objects.requireNonNull(resolver);
        Objects.requireNonNull(flows);
        List<CrystalController> neighbours = new ArrayList<>(links.size());
        Map<CrystalController, GridPosition> positions = new IdentityHashMap<>();
        for (GridPosition link : links) {
            CrystalController node = resolver.apply(link);
            // A neighbour counts only if the resolved controller sits at the linked position, is
            // not this crystal and links back here. The identity map also drops a controller
            // reached through two positions, and it later maps each balanced node back to its link
            // position for the flow callback.
            if (node != null && node != this && node.position().equals(link)
                    && node.links().contains(position) && positions.putIfAbsent(node, link) == null) {
                neighbours.add(node);
            }
        }
        return CrystalBalancer.pour(this, neighbours, (node, moved) -> flows.accept(positions.get(node), moved));
    }

    @Override public CrystalState snapshot() {
        return new CrystalState(CrystalState.SCHEMA, position, tier, energy.snapshot(), links);
    }

    List<GridPosition> checkedLinks(CrystalState state) {
        Objects.requireNonNull(state);
        if (!position.equals(state.position()) || tier != state.tier()
                || state.links().size() > maxLinks) {
            throw new IllegalArgumentException("Crystal state belongs to a different owner or exceeds the link limit");
        }
        List<GridPosition> restored = new ArrayList<>();
        for (GridPosition link : state.links()) {
            if (link.equals(position) || !position.within(link, CrystalNetwork.MAX_RANGE)
                    || restored.contains(link) || reserved(link)) {
                throw new IllegalArgumentException("Invalid persisted crystal link");
            }
            restored.add(link);
        }
        // Limits must match the tier-configured ones, so restoring energy never changes the
        // store's limits.
        if (!state.energy().limits().equals(energy.limits())) {
            throw new IllegalArgumentException("Crystal limits do not match the configured tier");
        }
        return restored;
    }

    @Override public void restore(CrystalState state) {
        List<GridPosition> restored = checkedLinks(state);
        // All checks run in checkedLinks first, so a rejected state leaves energy and links
        // untouched.
        energy.restore(state.energy());
        links.clear();
        links.addAll(restored);
    }
}

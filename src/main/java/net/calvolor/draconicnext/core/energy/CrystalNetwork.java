package net.calvolor.draconicnext.core.energy;

import net.calvolor.draconicnext.api.crystal.CrystalController;

/** Crystal tier tables and link rules for the energy network. */
public final class CrystalNetwork {
    private CrystalNetwork() {}

    /**
     * Tier tables are indexed by tier 0 to 3, the range checkedTier enforces.
     */
    public static final long[] CAPACITY = {5_000_000L, 30_000_000L, 180_000_000L, 1_000_000_000L};
    public static final long[] LINK_RATE = {50_000L, 400_000L, 3_000_000L, 24_000_000L};
    /** Wired directional link ranges per tier. */
    public static final int[] LINK_RANGE = {24, 48, 80, 128};
    /** Directional wired links per relay tier. */
    public static final int[] RELAY_LINKS = {6, 10, 16, 24};
    /** Directional wired links per directly placed transmitter tier. */
    public static final int[] DIRECT_LINKS = {1, 2, 3, 4};
    /** Wireless links per tier. */
    public static final int[] WIRELESS_LINKS = {2, 4, 6, 8};
    /** Wireless receiver limits and reach per tier. */
    public static final int[] WIRELESS_RECEIVERS = {6, 12, 24, 48};
    public static final int[] RECEIVER_REACH = {16, 24, 32, 48};
    /**
     * Equals the largest LINK_RANGE entry.
     */
    public static final int MAX_RANGE = 128;
    /** Net pressure bias per physical role; flow follows the resulting head. */
    public static final double SOURCE_HEAD = 0.25D;
    /**
     * The sink bias mirrors the source bias, so the two roles sit symmetrically around relays at
     * 0.
     */
    public static final double SINK_HEAD = -SOURCE_HEAD;

    static int checkedTier(int tier) {
        if (tier < 0 || tier > 3) throw new IllegalArgumentException("Invalid crystal tier");
        return tier;
    }

    static double head(CrystalController.Role role) {
        return switch (role) {
            case SOURCE -> SOURCE_HEAD;
            case SINK -> SINK_HEAD;
            case RELAY -> 0.0D;
        };
    }

    /** Removes the link from both endpoints when either side already has it;
     *  otherwise adds it in both directions when range and both endpoints allow it. */
    public static boolean toggleLink(CrystalController first, CrystalController second) {
        // A node cannot link to itself or to another node at the same position.
        if (first == null || second == null || first == second
                || first.position().equals(second.position()))
            return false;
        boolean connected = first.links().contains(second.position());
        boolean reverse = second.links().contains(first.position());
        // Either direction alone counts as linked, so a one-sided link is removed from both ends.
        if (connected || reverse) {
            first.removeLink(second.position());
            second.removeLink(first.position());
            return true;
        }
        // The larger of the two endpoint ranges decides reach.
        int range = Math.max(first.linkRange(), second.linkRange());
        if (!first.position().within(second.position(), range)) return false;
        if (!first.canLink(second.position()) || !second.canLink(first.position()))
            return false;
        if (!first.addLink(second.position())) return false;
        if (!second.addLink(first.position())) {
            // Undoes the first half so a link never exists in only one direction.
            first.removeLink(second.position());
            return false;
        }
        return true;
    }
}

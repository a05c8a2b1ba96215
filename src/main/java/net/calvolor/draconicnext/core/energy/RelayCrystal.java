package net.calvolor.draconicnext.core.energy;

import net.calvolor.draconicnext.api.crystal.GridPosition;

/** Relay or direct crystal with tier-based energy storage. */
public final class RelayCrystal extends NetworkCrystal {

    /**
     * Creates a relay or direct crystal.
     * @param tier crystal tier
     * @param direct whether to use the direct link limits instead of the relay ones
     */
    public RelayCrystal(GridPosition position, int tier, boolean direct) {
        // Arguments evaluate left to right, so the tier is checked before it indexes CAPACITY.
        super(position, tier, (direct ? CrystalNetwork.DIRECT_LINKS : CrystalNetwork.RELAY_LINKS)[CrystalNetwork.checkedTier(tier)],
                CrystalNetwork.CAPACITY[tier]);
    }
}

/*
 * Declares a mob grinder with separate main and input energy stores. A sweep is planned from
 * parallel health and absorption arrays into Strike records, each strike is committed, and
 * endSweep closes the sweep with a kill count.
 */
package net.calvolor.draconicnext.api.machine;

import java.util.List;

import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Target selection and budgets for the mob grinder. */
public interface GrinderController {
        EnergyStore energy();

        EnergyStore inputEnergy();

        boolean active(boolean powered);

        boolean sweepDue(boolean powered);

        long strikeCost(float health);

        List<Strike> planSweep(float[] health, float[] absorption);

        void commit(Strike strike);

        void endSweep(int kills);

        record Strike(int target, long energy, float damage) {}
}

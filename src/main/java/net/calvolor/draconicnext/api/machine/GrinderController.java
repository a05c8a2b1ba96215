package net.calvolor.draconicnext.api.machine;

import java.util.List;

import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Target selection and budgets for the mob grinder. */
public interface GrinderController {
        EnergyStore energy();

        EnergyStore inputEnergy();

        boolean active(boolean enabled);

        boolean sweepDue(boolean targetPresent);

        long strikeCost(float hardness);

        List<Strike> planSweep(float[] hardness, float[] limits);

        void commit(Strike strike);

        void endSweep(int targetsHit);

        record Strike(int target, long energy, float damage) {}
}

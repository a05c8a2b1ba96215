/*
 * Declares a generator that is refuelled in ticks and owns an energy store, with heat capped by
 * MAX_HEAT and a GeneratorState save image.
 */
package net.calvolor.draconicnext.api.machine;

import net.calvolor.draconicnext.api.energy.EnergyStore;

public interface GeneratorController {
        int MAX_HEAT = 1000;

        EnergyStore energy();

        boolean needsFuel(boolean powered);

        void refuel(int fuelTicks);

        long tick(boolean powered);

        int heat();

        GeneratorState snapshot();

        void restore(GeneratorState state);
}

package net.calvolor.draconicnext.api.machine;

import net.calvolor.draconicnext.api.energy.EnergyStore;

public interface GeneratorController {
        int MAX_HEAT = 1000;

        EnergyStore energy();

        boolean needsFuel(boolean skyAccess);

        void refuel(int duration);

        long tick(boolean rainHeating);

        int heat();

        GeneratorState snapshot();

        void restore(GeneratorState state);
}

/*
 * Declares a reactor's control surface: structure, fuel, fail-safe and drive inputs; charge,
 * activate and shutdown transitions paired with canCharge, canActivate and canStop; and energy
 * inject and extract with a simulate flag. tick returns burn Rates and whether containment failed,
 * and snapshot and restore exchange a full ReactorState.
 */
package net.calvolor.draconicnext.api.reactor;

public interface ReactorController {

    int FUEL_CAPACITY = 15_552;
    double HEAT_DISPLAY_MAX = 12_000;

    void setStructureValid(boolean valid);
    void setFuel(double fuel, double chaos);
    boolean exchange(double fuelIn, double chaosOut);
    void setFailSafe(boolean failSafe);
    void setDrive(double drive);

    boolean canCharge();
    boolean canActivate();
    boolean canStop();
    boolean charge();
    boolean activate();
    boolean shutdown();
    StructureLoss componentLost();

    long inject(long energy, boolean simulate);
    long extract(long energy, boolean simulate);

    Tick tick();
    Stability stability();
    int signal(ReactorSignal signal);
    double coreDiameter();
    int explosionRadius(double scale);

    ReactorState snapshot();
    void restore(ReactorState state);

    record Rates(double generation, double containmentUpkeep, double fuelBurn, double stressChange) {
        public static final Rates NONE = new Rates(0, 0, 0, 0);
    }
    record Tick(Rates rates, boolean containmentFailed) {}
    enum StructureLoss { SAFE, MINOR_EXPLOSION, CONTAINMENT_FAILURE }
    enum Stability { STABLE, STRAINED, UNSTABLE, CRITICAL, FAILING }
}

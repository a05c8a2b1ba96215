/*
 * Runs a tick-driven reactor model as a phase state machine over fuel, Chaos, temperature, flux,
 * containment field, wall stress and a stored-energy reservoir. Callers load fuel while the
 * reactor is offline, call charge() to enter WARMING_UP, inject energy to build the field, then
 * activate() once it is hot enough, calling tick() every step. tick() dispatches on the phase to
 * idle, prime, react, cool or collapse, and each of these changes the shared fields and reports
 * per-tick Rates. Heat raises field upkeep, a weak field or overheating raises stress, and full
 * stress moves the reactor into the terminal BEYOND_HOPE phase. Energy leaves through extract(),
 * and snapshot() and restore() copy the mutable fields out and back in.
 */
package net.calvolor.draconicnext.core.reactor;

import java.util.Objects;

import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.api.reactor.ReactorState;

/**
 * Reactor simulation.
 *
 * It knows nothing about blocks, worlds, players or energy capabilities; it only
 * tracks fuel, heat, containment field, wall stress and the energy reservoir.
 */
public final class ReactorSimulation implements ReactorController {
    /**
     * Fuel that canCharge() requires before priming can start.
     */
    static final double MIN_PRIME_FUEL = 648.0;
    /**
     * Temperature that canActivate() requires, whether starting from warm-up or restarting.
     */
    static final double IGNITION = 2_000.0;
    /**
     * sustain() ramps from 0 at 800 to 1 at 1500, so at 1150 only half the requested flux is
     * targeted.
     */
    static final double FLAME_OUT = 800.0;
    static final double SUSTAIN_SPAN = 700.0;
    static final double PRIME_CEILING = 2_500.0;
    static final double OFFLINE_HEAT = 100.0;
    /**
     * runaway() adds (heat - 7500) / 2000 squared, so at 9500 the flux target is doubled.
     */
    static final double RUNAWAY_ONSET = 7_500.0;
    static final double RUNAWAY_SPAN = 2_000.0;
    static final double OVERHEAT = 9_000.0;
    static final double FAIL_SAFE_HEAT = 8_500.0;
    /**
     * Equilibrium temperature rises by this much per unit of flux above ambient, so flux 0.5
     * settles near ambient + 2240 without back pressure.
     */
    static final double HEAT_PER_FLUX = 4_480.0;
    static final double BACK_PRESSURE_HEAT = 0.6;
    static final double PRIME_HEATING = 5.0;
    /**
     * Per-tick generation, burn and field upkeep at flux 1, full mass and multipliers of 1, before
     * the other factors are applied.
     */
    static final double NOMINAL_GENERATION = 750_000.0;
    static final double NOMINAL_BURN = 0.072;
    static final double NOMINAL_UPKEEP = 120_000.0;
    static final double UPKEEP_REFERENCE_HEAT = 4_500.0;
    static final double CHAOS_UPKEEP = 1.5;
    static final double YIELD_EXPONENT = 0.4;
    static final double SCALE_EXPONENT = 0.75;
    static final double CONTAINMENT_PER_UNIT = 5_000.0;
    static final double RESERVOIR_TICKS = 100.0;
    static final double FLUX_LAG = 40.0;
    static final double SCRAM_LAG = 30.0;
    static final double BASE_THERMAL_LAG = 400.0;
    static final double MASS_THERMAL_LAG = 800.0;
    static final double DECAY_HEAT = 2.0;
    /**
     * Field fractions: priming needs 0.25, first ignition needs 0.5, and a restart from STOPPING
     * or COOLING needs 0.2.
     */
    static final double PRIME_FIELD = 0.25;
    static final double IGNITION_FIELD = 0.50;
    static final double RESTART_FIELD = 0.20;
    /**
     * With a zero field at 4500 heat, stress rises by 1/500 per tick, so the wall fails after 500
     * ticks; at 10000 heat, overheating alone fails it after 400 ticks; recovery takes 1800 ticks
     * from full stress.
     */
    static final double DEFICIT_LEVEL = 0.30;
    static final double DEFICIT_TICKS = 500.0;
    static final double OVERHEAT_TICKS = 400.0;
    static final double RECOVERY_TICKS = 1_800.0;
    static final double FAIL_SAFE_STRESS = 0.25;
    static final double FAIL_SAFE_FUEL = 0.03;
    static final double FAIL_SAFE_FIELD = 0.20;
    /**
     * Load following with fail-safe: at 95% fill, share = 1 - 0.5 * 0.75 = 0.625, so drive 1.0
     * becomes 0.625; at 100% fill, share drops to 0.25 but the 0.45 minimum keeps drive 1.0 at
     * 0.45.
     */
    static final double LOAD_FOLLOW_FILL = 0.90;
    static final double LOAD_FOLLOW_FLOOR = 0.25;
    static final double LOAD_FOLLOW_MIN = 0.45;
    static final double UNSTABLE_STRESS = 0.30;
    static final double CRITICAL_STRESS = 0.70;
    static final double COOLED_REACTION = 0.02;
    /**
     * componentLost() thresholds: while reacting at 2500 or more the containment fails, and at 800
     * or more even an idle reactor gives a minor explosion.
     */
    static final double LOSS_FAILURE_HEAT = 2_500.0;
    static final double LOSS_BURST_HEAT = 800.0;

    private final double outputMultiplier;
    private final double fuelUsageMultiplier;
    /**
     * Starts INVALID, so no charge or tick does real work until setStructureValid(true) moves it
     * to COLD.
     */
    private ReactorPhase phase = ReactorPhase.INVALID;
    private boolean structureValid;
    private boolean failSafe;
    private double fuel;
    private double chaos;
    private double temperature = ReactorState.AMBIENT;
    private double flux;
    private double drive = ReactorState.DEFAULT_DRIVE;
    private double stress;
    private double containment;
    private double maxContainment;
    private long reservoir;
    private long maxReservoir;
    private boolean failurePending;

    public ReactorSimulation(double outputMultiplier, double fuelUsageMultiplier) {
        // NaN and infinities fail isFinite, so only finite values of zero or more are accepted.
        if (!Double.isFinite(outputMultiplier) || !Double.isFinite(fuelUsageMultiplier)
                || outputMultiplier < 0.0 || fuelUsageMultiplier < 0.0) {
            throw new IllegalArgumentException("Reactor multipliers must be finite and non-negative");
        }
        this.outputMultiplier = outputMultiplier;
        this.fuelUsageMultiplier = fuelUsageMultiplier;
    }

    private double mass() {
        return fuel + chaos;
    }

    private double massRatio() {
        // Capped at 1, so overfilled reactant adds no further size, output or upkeep.
        return Math.min(1.0, mass() / FUEL_CAPACITY);
    }

    /** Fraction of the reactant that is still raw fuel. */
    private double freshFraction() {
        return mass() > 0.0 ? fuel / mass() : 0.0;
    }

    /** Fraction of the reactant that has become Chaos. */
    private double burnUp() {
        return mass() > 0.0 ? chaos / mass() : 0.0;
    }

    private double field() {
        return maxContainment > 0.0 ? containment / maxContainment : 0.0;
    }

    private double fill() {
        // An uncharged reactor with zero capacity reads as empty instead of dividing by zero.
        return maxReservoir > 0L ? (double) reservoir / maxReservoir : 0.0;
    }

    private double thermalLag() {
        // Temperature closes 1/lag of its gap to the target each tick, so the lag runs from 400
        // ticks when empty to 1200 when full.
        return BASE_THERMAL_LAG + MASS_THERMAL_LAG * massRatio();
    }

    private double decayLag() {
        // Chaos slows cooling: at half burn-up the lag doubles.
        return thermalLag() * (1.0 + DECAY_HEAT * burnUp());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double square(double value) {
        return value * value;
    }

    /** Extra flux gain that grows quadratically above the runaway onset. */
    private static double runaway(double heat) {
        return heat > RUNAWAY_ONSET ? 1.0 + square((heat - RUNAWAY_ONSET) / RUNAWAY_SPAN) : 1.0;
    }

    /** Zero at flame-out, one once the sustain span is passed. */
    private static double sustain(double heat) {
        return clamp((heat - FLAME_OUT) / SUSTAIN_SPAN, 0.0, 1.0);
    }

    /** How much heat counts toward wall wear from a weak field; zero up to 1000. */
    private static double heatWeight(double heat) {
        // Reaches 1.0 at 4500 and caps at 1.5 from 6250 upward.
        return clamp((heat - 1_000.0) / 3_500.0, 0.0, 1.5);
    }

    private boolean reacting() {
        return phase == ReactorPhase.RUNNING || phase == ReactorPhase.STOPPING;
    }

    /** Whether overheating or a weak field is currently wearing the wall. */
    private boolean stressSource() {
        // The && binds first, so a weak field only counts once the heat is above 1000, while
        // overheating counts on its own.
        return temperature > OVERHEAT || field() < DEFICIT_LEVEL && heatWeight(temperature) > 0.0;
    }

    private long reservoirCapacity() {
        // At full mass and multiplier 1 this holds 75,000,000, which is 100 ticks of nominal
        // output; the value is kept between 1 and a quarter of Long.MAX_VALUE.
        double capacity = NOMINAL_GENERATION * RESERVOIR_TICKS * Math.pow(massRatio(), SCALE_EXPONENT)
                * outputMultiplier;
        return Math.max(1L, (long) Math.min(capacity, Long.MAX_VALUE / 4.0));
    }

    private double upkeep() {
        if (maxContainment <= 0.0) {
            return 0.0;
        }
        // Grows with the square of the temperature, so at full mass, 9000 heat, no Chaos and no
        // stress the upkeep is 480,000 per tick instead of 120,000; burn-up and stress scale it
        // further.
        return NOMINAL_UPKEEP * Math.pow(massRatio(), 2.0 / 3.0)
                * square(temperature / UPKEEP_REFERENCE_HEAT)
                * (1.0 + CHAOS_UPKEEP * burnUp())
                * (1.0 + stress);
    }

    @Override
    public void setStructureValid(boolean valid) {
        structureValid = valid;
        // BEYOND_HOPE is terminal: the flag is still recorded, but the phase no longer changes.
        if (phase == ReactorPhase.BEYOND_HOPE) {
            return;
        }
        if (!valid) {
            phase = ReactorPhase.INVALID;
            flux = 0.0;
            return;
        }
        // A structure that becomes valid again resumes as COOLING while it is still hot, so
        // residual heat decays before the reactor goes COLD.
        if (phase == ReactorPhase.INVALID) {
            if (temperature > OFFLINE_HEAT) {
                phase = ReactorPhase.COOLING;
            } else {
                goCold();
            }
        }
    }

    @Override
    public void setFuel(double fuel, double chaos) {
        // Only COLD or INVALID allow fuel to be overwritten, so a charged field or a running burn
        // never sees its mass replaced.
        if (phase != ReactorPhase.COLD && phase != ReactorPhase.INVALID) {
            throw new IllegalStateException("Fuel can only change while offline");
        }
        if (!Double.isFinite(fuel) || !Double.isFinite(chaos) || fuel < 0.0
                || chaos < 0.0 || !Double.isFinite(fuel + chaos)) {
            throw new IllegalArgumentException("Invalid reactor fuel");
        }
        this.fuel = fuel;
        this.chaos = chaos;
    }

    @Override
    public boolean exchange(double fuelIn, double chaosOut) {
        if (phase == ReactorPhase.BEYOND_HOPE || !Double.isFinite(fuelIn)
                || !Double.isFinite(chaosOut) || fuelIn < 0.0) {
            return false;
        }
        double newFuel = fuel + fuelIn;
        double newChaos = chaos - chaosOut;
        // Refuses Chaos withdrawals beyond what is held (allowing 1e-6 of rounding), fuel
        // additions that would push total mass past 15552, and any exchange that would leave a
        // reacting core empty; a pure Chaos withdrawal with fuelIn 0 skips the capacity check.
        if (newChaos < -1e-6 || fuelIn > 0.0
                && newFuel + newChaos > 15552.000001
                || (phase == ReactorPhase.RUNNING || phase == ReactorPhase.STOPPING) && newFuel + newChaos <= 1e-6) {
            return false;
        }
        fuel = newFuel;
        // Clears a tiny negative left within the rounding allowance.
        chaos = Math.max(0.0, newChaos);
        return true;
    }

    @Override
    public void setFailSafe(boolean enabled) {
        failSafe = enabled;
    }

    @Override
    public void setDrive(double drive) {
        // Infinities pass this check and are clamped to 0 or MAX_DRIVE below.
        if (Double.isNaN(drive)) {
            throw new IllegalArgumentException("Drive must be a number");
        }
        if (phase != ReactorPhase.BEYOND_HOPE) {
            this.drive = clamp(drive, 0.0, ReactorState.MAX_DRIVE);
        }
    }

    @Override
    public boolean canCharge() {
        return structureValid && (phase == ReactorPhase.COLD || phase == ReactorPhase.COOLING)
                && fuel >= MIN_PRIME_FUEL;
    }

    @Override
    public boolean canActivate() {
        if (!structureValid || fuel <= 0.0 || temperature < IGNITION) {
            return false;
        }
        return switch (phase) {
            case WARMING_UP -> field() >= IGNITION_FIELD;
            // A restart needs maxReservoir set, which only charge() does, so a reactor that was
            // never charged cannot jump straight to RUNNING.
            case STOPPING, COOLING -> field() >= RESTART_FIELD && maxReservoir > 0L;
            default -> false;
        };
    }

    @Override
    public boolean canStop() {
        return phase == ReactorPhase.RUNNING || phase == ReactorPhase.WARMING_UP;
    }

    @Override
    public boolean charge() {
        if (!canCharge()) {
            return false;
        }
        // Sizes the field at 5000 per unit of mass and trims any carried-over containment to the
        // new maximum.
        maxContainment = CONTAINMENT_PER_UNIT * mass();
        containment = Math.min(containment, maxContainment);
        // Never shrinks the capacity below the energy already stored, so extract() can still drain
        // it all.
        maxReservoir = Math.max(reservoirCapacity(), reservoir);
        phase = ReactorPhase.WARMING_UP;
        return true;
    }

    @Override
    public boolean activate() {
        if (!canActivate()) {
            return false;
        }
        phase = ReactorPhase.RUNNING;
        return true;
    }

    @Override
    public boolean shutdown() {
        if (phase == ReactorPhase.RUNNING) {
            phase = ReactorPhase.STOPPING;
            return true;
        }
        if (phase == ReactorPhase.WARMING_UP) {
            phase = ReactorPhase.COOLING;
            return true;
        }
        return false;
    }

    @Override
    public StructureLoss componentLost() {
        if (phase == ReactorPhase.BEYOND_HOPE) {
            throw new IllegalStateException("Containment already failed");
        }
        structureValid = false;
        boolean reacting = reacting();
        // A hot reacting core fails outright; the failure is reported through tick() via
        // failurePending and returned here as well.
        if (reacting && temperature >= LOSS_FAILURE_HEAT) {
            failContainment();
            failurePending = true;
            return StructureLoss.CONTAINMENT_FAILURE;
        }
        // Otherwise the loss is a minor explosion if the core was reacting or at 800 or more, and
        // safe if not, and the reactor drops to INVALID with no flux.
        StructureLoss loss = reacting || temperature >= LOSS_BURST_HEAT
                ? StructureLoss.MINOR_EXPLOSION : StructureLoss.SAFE;
        phase = ReactorPhase.INVALID;
        flux = 0.0;
        return loss;
    }

    @Override
    public long inject(long amount, boolean simulate) {
        if (amount <= 0L) {
            return 0L;
        }
        if (phase != ReactorPhase.WARMING_UP && phase != ReactorPhase.RUNNING
                && phase != ReactorPhase.STOPPING && phase != ReactorPhase.COOLING) {
            return 0L;
        }
        // Accepts only whole units that fit: with 10.7 of room left, an injection of 100 takes 10.
        long accepted = (long) Math.min(amount, Math.floor(maxContainment - containment));
        if (accepted <= 0L) {
            return 0L;
        }
        if (!simulate) {
            containment = Math.min(maxContainment, containment + accepted);
        }
        return accepted;
    }

    @Override
    public long extract(long amount, boolean simulate) {
        // Energy can be drawn in any phase except BEYOND_HOPE, including COLD and INVALID.
        if (amount <= 0L || phase == ReactorPhase.BEYOND_HOPE) {
            return 0L;
        }
        long moved = Math.min(amount, reservoir);
        if (!simulate) {
            reservoir -= moved;
        }
        return moved;
    }

    @Override
    public Tick tick() {
        Rates rates = switch (phase) {
            case COLD, INVALID -> idle();
            case WARMING_UP -> prime();
            case RUNNING, STOPPING -> react();
            case COOLING -> cool();
            case BEYOND_HOPE -> collapse();
        };
        // The failure flag is reported in exactly one Tick and then cleared.
        boolean failed = failurePending;
        failurePending = false;
        return new Tick(rates, failed);
    }

    private Rates idle() {
        flux = 0.0;
        temperature += (ReactorState.AMBIENT - temperature) / thermalLag();
        // COLD discards the field entirely, while INVALID lets it leak 5% per tick until it drops
        // below 1.
        if (phase == ReactorPhase.COLD) {
            containment = 0.0;
            maxContainment = 0.0;
        } else {
            containment *= 0.95;
        }
        if (containment < 1.0) {
            containment = 0.0;
        }
        // Stress recovers at the normal rate even while idle.
        stress = Math.max(0.0, stress - 1.0 / RECOVERY_TICKS);
        return Rates.NONE;
    }

    private Rates prime() {
        flux = 0.0;
        // With the field at 0.5, heat rises by 2.5 per tick until it caps at 2500; below 0.25 the
        // core cools; at or above 0.25 and already at the cap, heat holds.
        if (field() >= PRIME_FIELD && temperature < PRIME_CEILING) {
            temperature = Math.min(PRIME_CEILING, temperature + PRIME_HEATING * field());
        } else if (field() < PRIME_FIELD) {
            temperature += (ReactorState.AMBIENT - temperature) / decayLag();
        }
        double upkeep = drainField();
        double change = updateStress();
        return new Rates(0.0, upkeep, 0.0, change);
    }

    private Rates react() {
        boolean stopping = phase == ReactorPhase.STOPPING;
        double target = 0.0;
        if (!stopping && fuel > 0.0) {
            double effectiveDrive = drive;
            // Load following only applies with fail-safe on and the reservoir more than 90% full;
            // see the example on the LOAD_FOLLOW constants.
            if (failSafe && fill() > LOAD_FOLLOW_FILL) {
                double share = Math.max(LOAD_FOLLOW_FLOOR,
                        1.0 - (fill() - LOAD_FOLLOW_FILL) / (1.0 - LOAD_FOLLOW_FILL)
                                * (1.0 - LOAD_FOLLOW_FLOOR));
                effectiveDrive = Math.max(Math.min(drive, LOAD_FOLLOW_MIN), drive * share);
            }
            target = effectiveDrive * runaway(temperature) * sustain(temperature);
        }
        // Flux moves 1/40 of the way to its target each tick, or 1/30 while stopping, so a
        // shutdown winds down faster than a power-up.
        flux += (target - flux) / (stopping ? SCRAM_LAG : FLUX_LAG);
        if (flux < 1e-6) {
            flux = 0.0;
        }

        double scale = Math.pow(massRatio(), SCALE_EXPONENT);
        // Burn can never take more than the remaining fuel, so fuel stays non-negative.
        double burn = Math.min(fuel, NOMINAL_BURN * flux * scale * fuelUsageMultiplier);
        fuel -= burn;
        chaos += burn;
        if (fuel < 1e-9) {
            fuel = 0.0;
        }

        // Output falls as Chaos builds: at a fresh fraction of 0.5 the yield factor is about 0.76.
        double generation = NOMINAL_GENERATION * flux * scale
                * Math.pow(freshFraction(), YIELD_EXPONENT)
                * outputMultiplier;
        double room = maxReservoir - reservoir;
        // Only what fits is stored, and any surplus is lost.
        reservoir += (long) Math.min(room, generation);
        // The lost share heats the core: if generation is 100 and the room is 40, back pressure is
        // 0.6 and the heat rise is multiplied by 1.36.
        double backPressure = generation > room && generation > 0.0
                ? (generation - room) / generation : 0.0;
        double equilibrium = ReactorState.AMBIENT + HEAT_PER_FLUX * flux * (1.0 + BACK_PRESSURE_HEAT * backPressure);
        // A stopping core uses the slower decay lag, so burn-up keeps it hot for longer.
        temperature += (equilibrium - temperature) / (stopping ? decayLag() : thermalLag());

        double upkeep = drainField();
        double change = updateStress();

        if (stress >= 1.0) {
            failContainment();
            failurePending = true;
        } else if (!stopping) {
            // Without fail-safe, only running out of fuel or dropping below flame-out heat stops
            // the reaction; fail-safe also stops it on stress, heat, depleted fresh fuel or a weak
            // field.
            if (fuel <= 0.0 || temperature < FLAME_OUT
                    || failSafe && (stress >= FAIL_SAFE_STRESS || temperature >= FAIL_SAFE_HEAT
                    || freshFraction() < FAIL_SAFE_FUEL || field() < FAIL_SAFE_FIELD)) {
                phase = ReactorPhase.STOPPING;
            }
        } else if (flux < COOLED_REACTION) {
            flux = 0.0;
            phase = ReactorPhase.COOLING;
        }
        return new Rates(generation, upkeep, burn, change);
    }

    private Rates cool() {
        flux = 0.0;
        // Cooling still pays field upkeep and can accumulate stress, so a hot core with a depleted
        // field can still fail here.
        temperature += (ReactorState.AMBIENT - temperature) / decayLag();
        double upkeep = drainField();
        double change = updateStress();
        if (stress >= 1.0) {
            failContainment();
            failurePending = true;
        } else if (temperature <= OFFLINE_HEAT) {
            goCold();
        }
        return new Rates(0.0, upkeep, 0.0, change);
    }

    private Rates collapse() {
        // After failure the heat closes 1/200 of its gap to 12000 each tick while the field loses
        // 3% per tick.
        temperature += (12_000.0 - temperature) / 200.0;
        containment *= 0.97;
        if (containment < 1.0) {
            containment = 0.0;
        }
        return Rates.NONE;
    }

    private double drainField() {
        double upkeep = upkeep();
        containment = Math.max(0.0, containment - upkeep);
        return upkeep;
    }

    private double updateStress() {
        double rise = 0.0;
        if (field() < DEFICIT_LEVEL) {
            // Stress rise scales with how far the field is below 0.3: a zero field at 4500 heat
            // adds 1/500 per tick, a 0.15 field adds half that.
            rise += (DEFICIT_LEVEL - field()) / DEFICIT_LEVEL
                    * heatWeight(temperature) / DEFICIT_TICKS;
        }
        if (temperature > OVERHEAT) {
            rise += (temperature - OVERHEAT) / 1_000.0 / OVERHEAT_TICKS;
        }
        double before = stress;
        // Any rise blocks recovery for that tick, and stress stays within 0 to 1; the returned
        // value is the signed change for Rates.
        stress = rise > 0.0
                ? Math.min(1.0, stress + rise)
                : Math.max(0.0, stress - 1.0 / RECOVERY_TICKS);
        return stress - before;
    }

    private void failContainment() {
        phase = ReactorPhase.BEYOND_HOPE;
        stress = 1.0;
    }

    private void goCold() {
        // Goes back to INVALID rather than COLD if the structure was lost while cooling.
        phase = structureValid ? ReactorPhase.COLD : ReactorPhase.INVALID;
        flux = 0.0;
        stress = 0.0;
        containment = 0.0;
        maxContainment = 0.0;
    }

    @Override
    public Stability stability() {
        // Checks run from worst to mildest, so the first match wins; STRAINED also flags an
        // unstressed core that has a stress source or is running above the runaway onset.
        if (phase == ReactorPhase.BEYOND_HOPE) return Stability.FAILING;
        if (stress >= CRITICAL_STRESS) return Stability.CRITICAL;
        if (stress >= UNSTABLE_STRESS) return Stability.UNSTABLE;
        if (stress > 0.0 || stressSource()
                || phase == ReactorPhase.RUNNING && temperature > RUNAWAY_ONSET) {
            return Stability.STRAINED;
        }
        return Stability.STABLE;
    }

    @Override
    public int signal(ReactorSignal signal) {
        double fraction = switch (signal) {
            case HEAT, HEAT_INV -> temperature / HEAT_DISPLAY_MAX;
            case CONTAINMENT, CONTAINMENT_INV -> field();
            case RESERVOIR, RESERVOIR_INV -> fill();
            case FUEL, FUEL_INV -> burnUp();
            case STRESS, STRESS_INV -> stress;
        };
        // Maps the fraction onto 0..15 rounding up, with the epsilon keeping exact steps in place:
        // 0.4 gives 6, and any clearly positive fraction gives at least 1.
        int value = (int) Math.ceil(clamp(fraction, 0.0, 1.0) * 15.0 - 1e-9);
        boolean inverted = switch (signal) {
            case HEAT_INV, CONTAINMENT_INV, RESERVOIR_INV, FUEL_INV, STRESS_INV -> true;
            default -> false;
        };
        return inverted ? 15 - value : value;
    }

    /** The flux core grows with mass and, by up to a fifth more, with heat. */
    @Override
    public double coreDiameter() {
        double heatShare = clamp((temperature - ReactorState.AMBIENT) / HEAT_DISPLAY_MAX, 0.0, 1.0);
        // An empty cold core is 0.75 across, a full cold one 4.0, and a full one at the display
        // maximum 4.65.
        return 0.75 + 3.25 * Math.cbrt(massRatio()) * (1.0 + 0.20 * heatShare);
    }

    @Override
    public int explosionRadius(double scale) {
        if (!Double.isFinite(scale) || scale < 0.0) {
            throw new IllegalArgumentException("Explosion scale must be finite and non-negative");
        }
        // At scale 1, full mass and no burn-up the radius is 24 + 300 * 0.9 = 294; full burn-up
        // raises it to 354.
        return (int) Math.round(scale * (24.0 + 300.0 * Math.pow(massRatio(), 3.0 / 5.0)
                * (0.9 + 0.2 * burnUp())));
    }

    @Override
    public ReactorState snapshot() {
        // The schema value is written alongside every mutable field except failurePending.
        return new ReactorState(ReactorState.SCHEMA, phase, structureValid, failSafe,
                fuel, chaos, temperature, flux, drive, stress, containment, maxContainment,
                reservoir, maxReservoir
        );
    }

    @Override
    public void restore(ReactorState state) {
        Objects.requireNonNull(state);
        phase = state.phase();
        structureValid = state.structureValid();
        failSafe = state.failSafe();
        fuel = state.fuel();
        chaos = state.chaos();
        temperature = state.temperature();
        flux = state.flux();
        drive = state.drive();
        stress = state.stress();
        containment = state.containment();
        maxContainment = state.maxContainment();
        reservoir = state.reservoir();
        maxReservoir = state.maxReservoir();
        // A pending failure is not part of the state, so a restored reactor never reports a
        // failure from before the restore.
        failurePending = false;
    }
}

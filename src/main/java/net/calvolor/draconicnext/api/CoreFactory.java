/*
 * Defines the single entry point through which the game reaches its rule objects and its engine
 * controllers, with no Minecraft types in any signature. Callers get an implementation from
 * CoreFactories.load() and then use it in three ways: the *Rules methods return rule sets, the
 * create* methods build stateful controllers and stores, and a few methods act directly on objects
 * built here, such as transferEnergy, linkRelays and matchFusionIngredients. Controllers from this
 * factory save and load their state through version-checked records such as CrystalState and
 * EnergyCoreState, which reject out-of-range input.
 */
package net.calvolor.draconicnext.api;

import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.energy.CapacitorRules;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionRules;
import net.calvolor.draconicnext.api.guardian.GuardianController;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.GuardianSettings;
import net.calvolor.draconicnext.api.guardian.GuardianSpawnSequence;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.api.machine.GeneratorController;
import net.calvolor.draconicnext.api.machine.GrinderController;
import net.calvolor.draconicnext.api.machine.ParticleRules;
import net.calvolor.draconicnext.api.machine.RedstoneRules;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan;
import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.api.world.OreRules;
import net.calvolor.draconicnext.api.world.WorldgenRules;

/** Entry point to the Minecraft-free engines; found by {@link CoreFactories#load()}. */
public interface CoreFactory {
    CapacitorRules capacitorRules();

    /**
     * EnergyCoreState accepts only tiers 1 to 8, so a core built with any other tier cannot be
     * captured as a valid state record.
     */
    EnergyCoreController createEnergyCore(int tier, boolean hardMode);

    RedstoneRules redstoneRules();

    ParticleRules particleRules();

    OreRules oreRules();

    /**
     * EnergyLimits has already rejected negative values, so the store receives a non-negative
     * capacity and non-negative receive and extract limits.
     */
    EnergyStore createEnergyStore(EnergyLimits limits);

    /** Moves up to {@code limit} energy; a simulation returns what a committed move would. */
    long transferEnergy(EnergyStore source, EnergyStore target, long limit, boolean simulate);

    /**
     * Always commits: transferEnergy(a, b, 500) behaves exactly like transferEnergy(a, b, 500,
     * false).
     */
    default long transferEnergy(EnergyStore source, EnergyStore target, long limit) {
        return transferEnergy(source, target, limit, false);
    }

    FusionRules fusionRules();

    FusionController createFusionController();

    GeneratorController createGenerator();

    GrinderController createGrinder(int energyPerHeart);

    FlowGateController createFlowGate();

    /**
     * CrystalState accepts only tiers 0 to 3, so the tier given here must fall in that range for
     * the crystal's snapshot to be valid.
     */
    CrystalController createRelay(GridPosition position, int tier);

    CrystalController createDirectCrystal(GridPosition position, int tier);

    ReactorController createReactor(double outputMultiplier, double fuelUsageMultiplier);

    ExplosionPlan planReactorExplosion(ExplosionPlan.Spec spec, ExplosionPlan.BlockProbe probe);

    /** @return the injector index for each ingredient, or null when no complete matching exists */
    int[] matchFusionIngredients(boolean[][] compatible);

    GuardianRules guardianRules();

    GuardianController createGuardianController(GuardianSettings settings, long seed);

    GuardianSpawnSequence createGuardianSpawnSequence();

    WorldgenRules worldgenRules();

    /** Links two crystals in both directions, or unlinks them when they are linked. */
    boolean linkRelays(CrystalController first, CrystalController second);

    /**
     * The same maxTransfer is what CrystalController.flowLevel divides by. For example, with
     * maxTransfer 1000 and an average of 500, the shown level is ceil(7.5) = 8.
     */
    WirelessCrystalController createWirelessCrystal(GridPosition position, int tier, long capacity,
            long maxTransfer);

    ToolRules toolRules();

    MachineRules machineRules();

    TransportRules transportRules();

    ArmorRules armorRules();
}

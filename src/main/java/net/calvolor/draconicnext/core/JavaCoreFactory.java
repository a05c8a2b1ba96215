/*
 * Builds every engine object behind the CoreFactory interface from plain Java classes. Rule
 * objects are created once, as final fields, when the factory is constructed, and each accessor
 * returns that same instance on every call, so callers share them. Each create method instead
 * returns a new object per call. The fusion rules instance is also handed to every fusion
 * controller. Energy transfer, ingredient matching and relay linking are forwarded to static
 * helpers and keep no state in the factory.
 */
package net.calvolor.draconicnext.core;

import net.calvolor.draconicnext.api.CoreFactory;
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
import net.calvolor.draconicnext.core.armor.ArmorEngine;
import net.calvolor.draconicnext.core.energy.CapacitorEngine;
import net.calvolor.draconicnext.core.energy.CrystalNetwork;
import net.calvolor.draconicnext.core.energy.EnergyCoreEngine;
import net.calvolor.draconicnext.core.energy.EnergyTransfer;
import net.calvolor.draconicnext.core.energy.LongEnergyStore;
import net.calvolor.draconicnext.core.energy.RelayCrystal;
import net.calvolor.draconicnext.core.energy.WirelessCrystal;
import net.calvolor.draconicnext.core.fusion.FusionEngine;
import net.calvolor.draconicnext.core.fusion.FusionRulesEngine;
import net.calvolor.draconicnext.core.fusion.IngredientMatcher;
import net.calvolor.draconicnext.core.guardian.GuardianBrain;
import net.calvolor.draconicnext.core.guardian.GuardianRulesEngine;
import net.calvolor.draconicnext.core.guardian.GuardianSpawnEngine;
import net.calvolor.draconicnext.core.machine.FlowGateEngine;
import net.calvolor.draconicnext.core.machine.GeneratorEngine;
import net.calvolor.draconicnext.core.machine.GrinderEngine;
import net.calvolor.draconicnext.core.machine.ParticleEngine;
import net.calvolor.draconicnext.core.machine.RedstoneEngine;
import net.calvolor.draconicnext.core.machines.MachineRulesEngine;
import net.calvolor.draconicnext.core.reactor.BlastLattice;
import net.calvolor.draconicnext.core.reactor.ReactorSimulation;
import net.calvolor.draconicnext.core.tools.ToolEngine;
import net.calvolor.draconicnext.core.transport.TransportEngine;
import net.calvolor.draconicnext.core.world.ChaosWorldgenEngine;
import net.calvolor.draconicnext.core.world.DraconiumOreRules;

/** Minecraft-free factory for the shared Draconic Next engine behavior. */
public final class JavaCoreFactory implements CoreFactory {
    /**
     * Capacitor rules are created once per factory; capacitorRules hands out this same object on
     * every call.
     */
    private final CapacitorRules capacitors = new CapacitorEngine();
    @Override public CapacitorRules capacitorRules() { return capacitors; }
    /**
     * Each call builds an independent core; tier and hardMode are passed through unchanged, with
     * no range check at this level.
     */
    @Override public EnergyCoreController createEnergyCore(int tier, boolean hardMode) {
        return new EnergyCoreEngine(tier, hardMode);
    }
    private final OreRules ores = new DraconiumOreRules();
    private final RedstoneRules redstone = new RedstoneEngine();
    @Override public RedstoneRules redstoneRules() { return redstone; }
    private final ParticleRules particles = new ParticleEngine();
    @Override public ParticleRules particleRules() { return particles; }
    @Override public OreRules oreRules() { return ores; }
    /**
     * Every call returns a new store built from the given limits, so two stores never share state
     * through the factory.
     */
    @Override public EnergyStore createEnergyStore(EnergyLimits limits) { return new LongEnergyStore(limits); }
    /**
     * Pure delegation to EnergyTransfer.move with the arguments in the same order; limit and
     * simulate are not adjusted here, and the returned amount is whatever that helper reports.
     */
    @Override public long transferEnergy(EnergyStore source, EnergyStore target, long limit,
            boolean simulate) { return EnergyTransfer.move(source, target, limit, simulate); }

    private final FusionRules fusionRules = new FusionRulesEngine();
    @Override public FusionRules fusionRules() { return fusionRules; }
    /**
     * Each controller is built around the shared fusionRules field rather than a fresh rules
     * object, so every controller from this factory consults the same rules instance that
     * fusionRules() exposes.
     */
    @Override public FusionController createFusionController() { return new FusionEngine(fusionRules); }
    @Override public GeneratorController createGenerator() { return new GeneratorEngine(); }
    /**
     * The energyPerHeart value reaches the grinder as given; any validation is left to
     * GrinderEngine.
     */
    @Override public GrinderController createGrinder(int energyPerHeart) { return new GrinderEngine(energyPerHeart); }
    @Override public FlowGateController createFlowGate() { return new FlowGateEngine(); }
    @Override public CrystalController createRelay(GridPosition position, int tier) {
        // Relays and direct crystals are the same RelayCrystal class; the only difference is the
        // third constructor argument, false here and true in createDirectCrystal.
        return new RelayCrystal(position, tier, false);
    }
    @Override public CrystalController createDirectCrystal(GridPosition position, int tier) {
        return new RelayCrystal(position, tier, true);
    }
    @Override public ReactorController createReactor(double outputMultiplier, double fuelUsageMultiplier) {
        return new ReactorSimulation(outputMultiplier, fuelUsageMultiplier);
    }
    /**
     * A new BlastLattice is built for each request from the spec and block probe and returned
     * through the ExplosionPlan interface.
     */
    @Override public ExplosionPlan planReactorExplosion(ExplosionPlan.Spec spec,
            ExplosionPlan.BlockProbe probe) { return new BlastLattice(spec, probe); }
    /**
     * The compatibility matrix goes unchanged to IngredientMatcher.match, which produces the
     * returned index array.
     */
    @Override public int[] matchFusionIngredients(boolean[][] compatible) {
        return IngredientMatcher.match(compatible);
    }

    private final GuardianRules guardianRules = new GuardianRulesEngine();
    @Override public GuardianRules guardianRules() { return guardianRules; }
    /**
     * The seed is forwarded with the settings, so callers control it per controller; two calls
     * with equal arguments still yield separate objects.
     */
    @Override public GuardianController createGuardianController(GuardianSettings settings,
            long seed) { return new GuardianBrain(settings, seed); }
    @Override public GuardianSpawnSequence createGuardianSpawnSequence() { return new GuardianSpawnEngine(); }

    private final WorldgenRules worldgen = new ChaosWorldgenEngine();
    @Override public WorldgenRules worldgenRules() { return worldgen; }

    /**
     * No link state is held here; the boolean comes entirely from CrystalNetwork.toggleLink,
     * called with the two controllers in the order given.
     */
    @Override public boolean linkRelays(CrystalController first, CrystalController second) {
        return CrystalNetwork.toggleLink(first, second);
    }
    /**
     * Unlike createRelay, which takes only position and tier, wireless crystals also receive their
     * own capacity and maxTransfer, passed through without checks.
     */
    @Override public WirelessCrystalController createWirelessCrystal(GridPosition position,
            int tier, long capacity, long maxTransfer) {
        return new WirelessCrystal(position, tier, capacity, maxTransfer);
    }

    /**
     * This tool-rules instance is separate from the static ToolEngine.gearCapacity helper that
     * ArmorEngine calls directly.
     */
    private final ToolRules toolRules = new ToolEngine();
    @Override public ToolRules toolRules() { return toolRules; }

    private final MachineRules machineRules = new MachineRulesEngine();
    @Override public MachineRules machineRules() { return machineRules; }

    private final TransportRules transportRules = new TransportEngine();
    @Override public TransportRules transportRules() { return transportRules; }

    private final ArmorRules armorRules = new ArmorEngine();
    @Override public ArmorRules armorRules() { return armorRules; }
}

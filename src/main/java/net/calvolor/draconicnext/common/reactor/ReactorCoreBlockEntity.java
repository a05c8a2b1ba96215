/*
 * Runs a reactor core block: a ReactorController holds the simulated state, and this entity ties
 * it to the world through up to six component blocks, one per direction, stored as offsets from
 * the core. poke and componentBroken form, extend or damage the structure. The server tick
 * advances the controller, then handles block intrusions, containment failure, the countdown to
 * detonation and entity pushing, and syncs changed snapshots to clients. The client tick only
 * derives animation values from the synced snapshot. Energy moves through two EnergyStore views,
 * one for reservoir extraction and one for field injection, and state persists as flat fields
 * tagged with a schema number.
 */
package net.calvolor.draconicnext.common.reactor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan;
import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;

public final class ReactorCoreBlockEntity extends BlockEntity {
    /**
     * findComponents searches from distance 4 up to 15; the bound is exclusive, so a component
     * exactly 16 blocks away is never found.
     */
    public static final int COMPONENT_MAX_DISTANCE = 16;
    /**
     * The output and fuel multipliers are read from config once, when this block entity is
     * constructed, and handed to the controller.
     */
    private final ReactorController controller = DraconicNext.core().createReactor(
            DraconicNext.config().tweaks().reactorOutputMultiplier(),
            DraconicNext.config().tweaks().reactorFuelUsageMultiplier());
    /**
     * Offsets from worldPosition, indexed by Direction.get3DDataValue (0 to 5); null means no
     * component in that direction. poke treats a zero offset the same as null.
     */
    private final BlockPos[] components = new BlockPos[6];
    /**
     * The four stabilizers must sit on the directions perpendicular to this axis, so the default Y
     * expects them in the horizontal plane.
     */
    private Direction.Axis stabilizerAxis = Direction.Axis.Y;
    /**
     * Non-air positions inside the core radius, mapped to the number of intrusion checks they have
     * survived; an entry is destroyed once its count passes 100.
     */
    private final Map<BlockPos, Integer> intrusions = new HashMap<>();
    /**
     * Rates from the latest controller tick; they are also saved and read back so clients can show
     * them.
     */
    private ReactorController.Rates rates = ReactorController.Rates.NONE;
    private int tick;
    /**
     * -1 until the first BEYOND_HOPE tick sets it from ReactorBlast.fuseTicks.
     */
    private int explosionCountdown = -1;
    private ExplosionPlan explosion;
    private ReactorBlast detonation;
    /**
     * Last snapshot sent to clients; tick resends only when the current snapshot differs from it.
     */
    private ReactorState lastSynced;
    /**
     * -1 until the blast begins, then counts ticks since detonation on both server and client.
     */
    private int detonationAge = -1;
    /**
     * Becomes true once detonation.tick() reports true, after which the blast is no longer ticked.
     */
    private boolean detonationApplied;
    /**
     * The core block is removed only when detonationAge has reached this and the blast has been
     * applied.
     */
    public static final int DETONATION_EFFECT_TICKS = 230;
    /** Client-side animation state, advanced in clientTick. */
    public float coreAnimation, shieldAnimation, shieldAnimationState, shaderAnimationState;
    public float extractAnimationState;
    public int clientTicks;

    public ReactorCoreBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().reactor.coreEntity.get(), pos, state);
    }

    public ReactorController controller() {
        return controller;
    }

    public ReactorController.Rates rates() {
        return rates;
    }

    public int explosionCountdown() {
        return explosionCountdown;
    }

    /**
     * Read from the controller snapshot instead of a local field, so restoring saved state also
     * restores this flag.
     */
    public boolean structureValid() {
        return controller.snapshot().structureValid();
    }

    public int detonationAge() {
        return detonationAge;
    }

    public Direction.Axis stabilizerAxis() {
        return stabilizerAxis;
    }

    public int explosionRadius() {
        return controller.explosionRadius(DraconicNext.config().tweaks().reactorExplosionScale());
    }

    /** Extra client effects, run at the end of every client tick; does nothing by default. */
    public static Consumer<ReactorCoreBlockEntity> clientEffects = core -> {};

    /**
     * Each quantity moves a running accumulator (coreAnimation, shieldAnimation) by a per-tick
     * rate, so higher intensity advances the animation phase faster.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  ReactorCoreBlockEntity core) {
        ReactorState reactor = core.controller.snapshot();
        core.clientTicks++;
        // Once detonating, the local countdown freezes and only the age advances.
        if (core.detonationAge >= 0) {
            core.detonationAge++;
        } else if (reactor.phase() == ReactorPhase.BEYOND_HOPE && core.explosionCountdown > 0) {
            core.explosionCountdown--;
        }

        core.shaderAnimationState = switch (reactor.phase()) {
            // For example, flux 0.5 gives 0.15 + 0.425 = 0.575; a running core never goes below
            // 0.15.
            case RUNNING, STOPPING -> (float) Math.clamp(0.15 + 0.85 * reactor.flux(), 0, 1);
            case BEYOND_HOPE -> 1f;
            // An idle glow from heat alone: 20 degrees gives 0, 1020 gives 0.5 * 0.4 = 0.2, and
            // 2020 or above caps at 0.4.
            default -> (float) (Math.clamp((reactor.temperature() - 20) / 2_000, 0, 1) * 0.4);
        };
        core.coreAnimation += core.shaderAnimationState;

        /* The shield target follows the containment field; stress makes it drop at random. */
        double field = reactor.maxContainment() <= 0
                ? 0 : reactor.containment() / reactor.maxContainment();
        // Any field at or above a quarter of its maximum gives a full shield; for example, a field
        // ratio of 0.1 gives 0.4.
        float target = (float) Math.clamp(field * 4, 0, 1);
        RandomSource random = level.getRandom();
        if (reactor.phase() == ReactorPhase.BEYOND_HOPE) {
            /* Past the point of no return the shield flickers more often and dimmer as the fuse runs down. */
            final int fuse = 400;
            // ramp stays 0 until the countdown is within 400 ticks, then rises linearly to 1 at
            // zero. For example, a countdown of 200 gives ramp 0.5 and period max(2, 6 - 2) = 4,
            // so a dim flash has a 1 in 4 chance, at (0.25 to 0.55) * 0.6. A negative countdown
            // gives ramp 0 and period 6.
            float ramp = core.explosionCountdown >= 0 && core.explosionCountdown <= fuse
                    ? 1 - (float) core.explosionCountdown / fuse : 0f;
            int period = Math.max(2, 6 - Math.round(ramp * 4));
            target = random.nextInt(period) == 0
                    ? (0.25f + 0.3f * random.nextFloat()) * (1 - 0.8f * ramp) : 1f;
        } else if (target > 0 && random.nextFloat() < reactor.stress() * 0.3) {
            target *= 0.5f;
        }
        // Moves 35% of the remaining gap toward the target each tick; the snap below ends the tail
        // that would otherwise approach zero forever.
        core.shieldAnimationState += (target - core.shieldAnimationState) * 0.35f;
        if (target == 0 && core.shieldAnimationState < 0.01f) core.shieldAnimationState = 0;
        core.shieldAnimation += core.shieldAnimationState;

        // A zero maximum counts as full, so no extraction effect is shown.
        double fill = reactor.maxReservoir() <= 0
                ? 1 : (double) reactor.reservoir() / reactor.maxReservoir();
        core.extractAnimationState = switch (reactor.phase()) {
            case RUNNING, STOPPING -> (float) Math.clamp(
                    (1 - fill) * 2 * Math.min(1, reactor.flux() * 2), 0, 1);
            case BEYOND_HOPE -> 1f;
            default -> 0f;
        };
        // Runs after every field above is updated, so extra effects see this tick's values.
        clientEffects.accept(core);
    }

    /**
     * Returns the component only if the slot's offset resolves to a loaded component that faces
     * back toward the core; null before the entity has a level, since component() reads it.
     */
    public ReactorComponentBlockEntity componentAt(Direction fromCore) {
        if (level == null) {
            return null;
        }
        ReactorComponentBlockEntity component = component(fromCore.get3DDataValue());
        return component != null && component.facing() == fromCore.getOpposite() ? component : null;
    }

    /**
     * On a valid structure only an injector that is not yet bound can fill an empty slot, and
     * stabilizers are never added here; the validateStructure result is not used. On an invalid
     * structure the whole layout is searched again. Either path ends with a client sync.
     */
    void poke(ReactorComponentBlockEntity component, Direction fromCore) {
        if (structureValid()) {
            int index = fromCore.get3DDataValue();
            if (component.injector() && !component.bound()
                    && (components[index] == null
                    || worldPosition.offset(components[index]).equals(worldPosition))) {
                components[index] = component.getBlockPos().subtract(worldPosition);
                component.bind(worldPosition);
            }
            validateStructure();
        } else {
            attemptInitialization();
        }
        sync();
    }

    /**
     * The order matters: findComponents fills the offsets that checkStabilizerAxis reads, and
     * binding happens only when both pass. When a check fails, the found offsets stay in
     * components although nothing is bound.
     */
    private void attemptInitialization() {
        if (findComponents() && checkStabilizerAxis() && bindComponents()) {
            controller.setStructureValid(true);
            updateActiveState();
            return;
        }
    }

    /**
     * Null when the slot is empty, the chunk is unloaded or the block entity is not a component;
     * facing is not checked here. Requires a non-null level.
     */
    private ReactorComponentBlockEntity component(int index) {
        if (components[index] == null) {
            return null;
        }
        BlockPos pos = worldPosition.offset(components[index]);
        return level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof ReactorComponentBlockEntity component
                ? component : null;
    }

    /**
     * In each direction the scan skips air and unloaded positions and stops at the first solid
     * block; if that block is not a component facing the core the slot stays null. It succeeds
     * only with exactly four stabilizers, so four plus two injectors passes while five stabilizers
     * fails.
     */
    private boolean findComponents() {
        int stabilizers = 0;
        for (Direction direction : Direction.values()) {
            components[direction.get3DDataValue()] = null;
            for (int distance = 4; distance < COMPONENT_MAX_DISTANCE;
                 distance++) {
                BlockPos search = worldPosition.relative(direction, distance);
                if (!level.hasChunkAt(search) || level.getBlockState(search).isAir()) {
                    continue;
                }
                if (level.getBlockEntity(search)
                        instanceof ReactorComponentBlockEntity component
                        && component.facing() == direction.getOpposite()) {
                    components[direction.get3DDataValue()] = search.subtract(worldPosition);
                    if (!component.injector()) stabilizers++;
                }
                break;
            }
        }
        return stabilizers == 4;
    }

    /**
     * The four directions perpendicular to the axis, in Direction.values() order; Y gives north,
     * south, west and east.
     */
    private static List<Direction> around(Direction.Axis axis) {
        return Arrays.stream(Direction.values()).filter(direction -> direction.getAxis() != axis).toList();
    }

    /**
     * Tries X, Y and Z in enum order and keeps the first axis whose four perpendicular slots all
     * hold stabilizers facing the core, leaving the two slots on that axis for injectors or
     * nothing.
     */
    private boolean checkStabilizerAxis() {
        for (Direction.Axis axis : Direction.Axis.values()) {
            boolean valid = around(axis).stream().allMatch(direction -> {
                ReactorComponentBlockEntity component = component(direction.get3DDataValue());
                return component != null && !component.injector()
                        && component.facing() == direction.getOpposite();
            });
            if (valid) {
                stabilizerAxis = axis;
                return true;
            }
        }
        return false;
    }

    /**
     * Binds every loaded component in the slots, injectors included, and recounts stabilizers.
     * Facing was already required when findComponents recorded the offsets.
     */
    private boolean bindComponents() {
        int stabilizers = 0;
        for (int index = 0; index < 6; index++) {
            ReactorComponentBlockEntity component = component(index);
            if (component == null) {
                continue;
            }
            component.bind(worldPosition);
            if (!component.injector()) stabilizers++;
        }
        return stabilizers == 4;
    }

    /**
     * Checks that each stabilizer on the recorded axis is still a stabilizer bound to this core. A
     * stabilizer in an unloaded chunk ends the check as valid at once, skipping the rest and the
     * rebinding. A false result does not clear the controller's structure flag.
     */
    boolean validateStructure() {
        if (!structureValid()) {
            return false;
        }
        for (Direction direction : around(stabilizerAxis)) {
            BlockPos offset = components[direction.get3DDataValue()];
            if (offset == null) {
                return false;
            }
            BlockPos pos = worldPosition.offset(offset);
            if (!level.hasChunkAt(pos)) {
                return true;
            }
            if (level.getBlockEntity(pos)
                    instanceof ReactorComponentBlockEntity stabilizer
                    && !stabilizer.injector() && worldPosition.equals(stabilizer.corePos())) {
                continue;
            }
            return false;
        }
        // Rebinds any loaded component that faces the core but has lost its binding.
        for (int index = 0; index < 6; index++) {
            ReactorComponentBlockEntity component = component(index);
            if (component != null && !component.bound()
                    && component.facing() == Direction.from3DDataValue(index).getOpposite()) {
                component.bind(worldPosition);
            }
        }
        return true;
    }

    /**
     * Ignored when there is no structure or once past BEYOND_HOPE. A broken injector only clears
     * its slot, and only when the recorded offset points at that injector. A stabilizer loss goes
     * to the controller, whose answer either blows the core up in place or changes the phase,
     * which then reaches the block state and clients.
     */
    void componentBroken(ReactorComponentBlockEntity component, Direction fromCore) {
        ReactorPhase phase = controller.snapshot().phase();
        if (!structureValid() || phase == ReactorPhase.BEYOND_HOPE) {
            return;
        }
        int index = fromCore.get3DDataValue();
        if (component.injector()) {
            if (components[index] != null
                    && worldPosition.offset(components[index]).equals(component.getBlockPos())) {
                components[index] = null;
            }
            sync();
            return;
        }
        ReactorController.StructureLoss loss = controller.componentLost();
        if (loss == ReactorController.StructureLoss.MINOR_EXPLOSION) {
            minimalBoom();
        } else {
            updateActiveState();
            sync();
        }
    }

    /**
     * validateStructure runs first and short-circuits; changed() always returns true, so on a
     * valid structure the result is the controller's answer.
     */
    public boolean charge() {
        return validateStructure() && controller.charge() && changed();
    }

    public boolean activate() {
        return validateStructure() && controller.activate() && changed();
    }

    /**
     * Unlike charge and activate, shutdown does not require a valid structure.
     */
    public boolean shutdown() {
        return controller.shutdown() && changed();
    }

    public void toggleFailSafe() {
        controller.setFailSafe(!controller.snapshot().failSafe());
        changed();
    }

    /**
     * Rounds to two decimals so repeated steps do not drift; for example, 0.6 + 0.05 stores 0.65.
     */
    public void adjustDrive(double delta) {
        controller.setDrive(Math.round((controller.snapshot().drive() + delta) * 100d) / 100d);
        changed();
    }

    /**
     * Returns true so it can end a && chain without changing its result.
     */
    private boolean changed() {
        updateActiveState();
        sync();
        return true;
    }

    /**
     * Only a cold or invalid reactor accepts changes; either amount may be negative to remove
     * fuel. Results within 1e-6 of the bounds pass and are clamped at zero, so fuel 0.5 plus
     * -0.5000005 is stored as 0.
     */
    boolean addFuel(double reactable, double converted) {
        ReactorState state = controller.snapshot();
        if (state.phase() != ReactorPhase.COLD && state.phase() != ReactorPhase.INVALID) {
            return false;
        }
        double newReactable = state.fuel() + reactable;
        double newConverted = state.chaos() + converted;
        if (newReactable < -1e-6 || newConverted < -1e-6
                || newReactable + newConverted > ReactorController.FUEL_CAPACITY + 1e-6) {
            return false;
        }
        controller.setFuel(Math.max(0, newReactable), Math.max(0, newConverted));
        sync();
        return true;
    }

    /**
     * Marks the entity for saving but does not push an update to clients.
     */
    boolean exchange(double fuelIn, double chaosOut) {
        if (!controller.exchange(fuelIn, chaosOut)) {
            return false;
        }
        setChanged();
        return true;
    }

    /**
     * Copies every field from the snapshot except containment and reservoir, each clamped to [0,
     * max]; a reservoir of 500 with maximum 400 becomes 400.
     */
    private ReactorState with(ReactorState state, double containment, long reservoir) {
        return new ReactorState(
                state.schema(),
                state.phase(),
                state.structureValid(),
                state.failSafe(),
                state.fuel(),
                state.chaos(),
                state.temperature(),
                state.flux(),
                state.drive(),
                state.stress(),
                Math.clamp(containment, 0, state.maxContainment()),
                state.maxContainment(),
                Math.clamp(reservoir, 0, state.maxReservoir()),
                state.maxReservoir());
    }

    /**
     * Shared by both energy views. The rollback point captures the whole controller state, so
     * rolling back either view also reverts the other and every other reactor field. Limits cannot
     * be configured because they come from the controller.
     */
    private abstract class ReactorStore implements EnergyStore {
        @Override
        public EnergyState snapshot() {
            return new EnergyState(amount(), limits());
        }

        @Override
        public Runnable rollbackPoint() {
            ReactorState state = controller.snapshot();
            return () -> {
                controller.restore(state);
                setChanged();
            };
        }

        @Override
        public void configure(EnergyLimits limits) {
            throw new UnsupportedOperationException("Reactor limits follow its fuel");
        }
    }

    /**
     * Each call returns a new view over the same controller. It only gives energy: insert always
     * moves nothing and extraction goes through the controller. restore replaces only the
     * reservoir and keeps the current containment.
     */
    EnergyStore reservoirStore() {
        return new ReactorStore() {
            @Override
            public long amount() {
                return controller.snapshot().reservoir();
            }

            @Override
            public EnergyLimits limits() {
                return new EnergyLimits(controller.snapshot().maxReservoir(), 0,
                        Long.MAX_VALUE);
            }

            @Override
            public long insert(long requested, boolean simulate) {
                return 0;
            }

            @Override
            public long extract(long requested, boolean simulate) {
                long moved = controller.extract(requested, simulate);
                if (!simulate && moved > 0) {
                    setChanged();
                }
                return moved;
            }

            @Override
            public void restore(EnergyState state) {
                ReactorState current = controller.snapshot();
                controller.restore(with(current, current.containment(), state.amount()));
            }
        };
    }

    /**
     * Each call returns a new view over the same controller. It only accepts energy: insertion
     * goes through controller.inject and extract always moves nothing. amount truncates
     * containment, so 1234.9 reads as 1234. restore replaces only the containment.
     */
    EnergyStore fieldStore() {
        return new ReactorStore() {
            @Override
            public long amount() {
                return (long) controller.snapshot().containment();
            }

            @Override
            public EnergyLimits limits() {
                return new EnergyLimits((long) controller.snapshot().maxContainment(),
                        Long.MAX_VALUE, 0);
            }

            @Override
            public long insert(long requested, boolean simulate) {
                long moved = controller.inject(requested, simulate);
                if (!simulate && moved > 0) {
                    setChanged();
                }
                return moved;
            }

            @Override
            public long extract(long requested, boolean simulate) {
                return 0;
            }

            @Override
            public void restore(EnergyState state) {
                ReactorState current = controller.snapshot();
                controller.restore(with(current, state.amount(), current.reservoir()));
            }
        };
    }

    /**
     * The casts require this ticker to run only on the server. The controller ticks first so every
     * step sees this tick's phase. Intrusions are checked only while active and not detonating.
     * The isRemoved check follows updateCritical because that step can delete the core, after
     * which the block state must not be rewritten. A save mark is set every 20 ticks, and a
     * snapshot is sent every 10 ticks only if it changed.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ReactorCoreBlockEntity core) {
        core.tick++;
        ReactorController.Tick result = core.controller.tick();
        ReactorPhase phase = core.controller.snapshot().phase();
        core.rates = result.rates();

        boolean detonating = core.detonationAge >= 0;
        if (!detonating && phase != ReactorPhase.INVALID && phase != ReactorPhase.COLD
                && phase != ReactorPhase.COOLING) {
            core.checkBlockIntrusions((ServerLevel) level);
        }
        if (result.containmentFailed()) {
            core.failContainment((ServerLevel) level);
        }
        if (phase == ReactorPhase.BEYOND_HOPE) {
            core.updateCritical((ServerLevel) level);
        }
        if (core.isRemoved()) {
            return;
        }
        core.updateActiveState();
        if (!detonating) {
            core.pushEntities((ServerLevel) level);
        }
        if (core.tick % 20 == 0) {
            core.setChanged();
        }
        ReactorState snapshot = core.controller.snapshot();
        if (core.tick % 10 == 0 && !snapshot.equals(core.lastSynced)) {
            core.lastSynced = snapshot;
            core.sync();
        }
    }

    /**
     * ACTIVE is true in every phase except INVALID and COLD; the block is rewritten only when the
     * value differs.
     */
    private void updateActiveState() {
        ReactorPhase phase = controller.snapshot().phase();
        boolean active = phase != ReactorPhase.INVALID && phase != ReactorPhase.COLD;
        if (level != null && getBlockState().getValue(ReactorCoreBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, getBlockState().setValue(ReactorCoreBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    /**
     * radius is half the core diameter plus 0.5, and the query box is wider by 2 blocks. An entity
     * counts as inside if its eyes or feet are within radius. The push is the offset from the
     * block centre scaled by 1 - distance / radius; with diameter 4, radius is 2.5 and an entity 1
     * block away gets strength 0.6. hurtMarked makes the server send the changed motion to
     * clients.
     */
    private void pushEntities(ServerLevel level) {
        double radius = controller.coreDiameter() / 2d + 0.5;
        Vec3 centre = Vec3.atCenterOf(worldPosition);
        for (Entity entity : level.getEntities(null, new AABB(centre, centre).inflate(radius + 2))) {
            double distance = Math.min(entity.getEyePosition().distanceTo(centre),
                    entity.position().distanceTo(centre));
            if (distance >= radius) {
                continue;
            }
            double strength = 1 - distance / Math.max(0.1, radius);
            entity.addDeltaMovement(new Vec3(entity.getX() - worldPosition.getX() - 0.5,
                    entity.getY() - worldPosition.getY() - 0.5,
                    entity.getZ() - worldPosition.getZ() - 0.5).scale(strength));
            entity.hurtMarked = true;
        }
    }

    /**
     * Every 100 ticks the cube around the core is rescanned. A position counts when its distance
     * minus 0.5 is under 1.05 times half the diameter: with diameter 4 the radius is 2.1 and the
     * extent 4, so a block 2.5 away (2.0 < 2.1) is included. putIfAbsent keeps counters that are
     * already running.
     */
    private void checkBlockIntrusions(ServerLevel level) {
        RandomSource random = level.getRandom();
        if (tick % 100 == 0) {
            double radius = controller.coreDiameter() * 1.05 / 2;
            int extent = (int) Math.ceil(radius) + 1;
            for (BlockPos pos : BlockPos.betweenClosed(
                    worldPosition.offset(-extent, -extent, -extent),
                    worldPosition.offset(extent, extent, extent))) {
                if (pos.equals(worldPosition) || Math.sqrt(pos.distSqr(worldPosition)) - 0.5 >= radius) {
                    continue;
                }
                if (!level.getBlockState(pos).isAir()) {
                    intrusions.putIfAbsent(pos.immutable(), 0);
                }
            }
        }
        if (intrusions.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<BlockPos, Integer>> iterator = intrusions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Integer> entry = iterator.next();
            BlockPos pos = entry.getKey();
            if (random.nextInt(10) == 0) {
                ReactorPlasma.intrusionEmbers(level, pos,
                        ReactorPlasma.heat(controller.snapshot()));
            }
            // Every call advances each counter, so a block lasts 101 calls before removal; a block
            // that became air meanwhile is dropped silently.
            entry.setValue(entry.getValue() + 1);
            if (entry.getValue() > 100) {
                iterator.remove();
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
                level.removeBlock(pos, false);
            }
        }
        // Reached only while some intrusion is tracked: a hiss every 20 ticks plus a 1 in 40
        // chance on other ticks.
        if (tick % 20 == 0 || random.nextInt(40) == 0) {
            level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS,
                    1, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    /**
     * Each recorded component, injector or stabilizer, gets a power 4 explosion at the block one
     * step from it toward the core.
     */
    private void failContainment(ServerLevel level) {
        for (int index = 0; index < 6; index++) {
            if (components[index] == null) {
                continue;
            }
            BlockPos front = worldPosition.offset(components[index])
                    .relative(Direction.from3DDataValue(index).getOpposite());
            level.explode(null, front.getX() + 0.5, front.getY() + 0.5, front.getZ() + 0.5, 4,
                    true, Level.ExplosionInteraction.BLOCK);
        }
    }

    /**
     * Once a blast exists, it is ticked until it reports done, and the core is removed after
     * DETONATION_EFFECT_TICKS. With large explosions disabled, the fuse still builds up with a
     * blast radius of 0 and ends in the small in-place explosion. Otherwise the plan is prepared
     * once, and plan is called each tick while it reports not planned. The countdown holds at zero
     * until the plan is ready, then the blast starts at age 0 and clients are told.
     */
    private void updateCritical(ServerLevel level) {
        RandomSource random = level.getRandom();
        if (detonation != null) {
            if (!detonationApplied) {
                detonationApplied = detonation.tick();
            }
            if (++detonationAge >= DETONATION_EFFECT_TICKS && detonationApplied) {
                level.removeBlock(worldPosition, false);
            }
            return;
        }
        if (explosionCountdown < 0) {
            explosionCountdown = ReactorBlast.fuseTicks(random);
        }
        if (DraconicNext.config().tweaks().disableLargeReactorBoom()) {
            ReactorBlast.buildUp(level, worldPosition, explosionCountdown);
            announceCollapse(level, 0);
            // The post-decrement lets the zero tick itself trigger the boom, leaving the countdown
            // at -1.
            if (explosionCountdown-- <= 0) {
                ReactorCollapsePayload.broadcast(
                        level, worldPosition, 0, controller.coreDiameter(), 0, true);
                minimalBoom();
            }
            return;
        }
        if (explosion == null) {
            explosion = ReactorBlast.prepare(level, worldPosition, controller.explosionRadius(
                    DraconicNext.config().tweaks().reactorExplosionScale()));
        }
        if (!explosion.planned()) {
            ReactorBlast.plan(explosion);
        }
        ReactorBlast.buildUp(level, worldPosition, explosionCountdown);
        announceCollapse(level, explosion.radius());
        if (explosionCountdown > 0) {
            explosionCountdown--;
        } else if (explosion.planned()) {
            detonation = new ReactorBlast(level, worldPosition, explosion);
            detonationAge = 0;
            sync();
            ReactorCollapsePayload.broadcast(level, worldPosition, 0, controller.coreDiameter(),
                    explosion.radius(), true);
        }
    }

    /**
     * Broadcasts only within the final window: once when the countdown equals the window size,
     * then on ticks that are multiples of INTERVAL.
     */
    private void announceCollapse(ServerLevel level, int blastRadius) {
        final int window = ReactorCollapsePayload.COLLAPSE_TICKS + ReactorCollapsePayload.LEAD_TICKS;
        if (explosionCountdown < 0 || explosionCountdown > window) {
            return;
        }
        if (explosionCountdown != window && tick % ReactorCollapsePayload.INTERVAL != 0) {
            return;
        }
        ReactorCollapsePayload.broadcast(
                level, worldPosition, explosionCountdown,
                controller.coreDiameter(), blastRadius, false);
    }

    /**
     * The core is removed before the power 8 explosion, then 25 to 49 lava falling blocks are
     * thrown from the core position, always upward, with speed 0.5 to 2.5 scaled per axis. The
     * final air placement clears whatever spawning them left at the core position.
     */
    private void minimalBoom() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        Vec3 centre = Vec3.atCenterOf(worldPosition);
        RandomSource random = server.getRandom();
        server.removeBlock(worldPosition, false);
        server.explode(null, centre.x, centre.y, centre.z, 8, true,
                Level.ExplosionInteraction.BLOCK);
        int count = 25 + random.nextInt(25);
        for (int i = 0; i < count; i++) {
            FallingBlockEntity lava = FallingBlockEntity.fall(
                    server, worldPosition, Blocks.LAVA.defaultBlockState());
            lava.dropItem = false;
            double speed = 0.5 + 2 * random.nextDouble();
            lava.setDeltaMovement((random.nextDouble() - 0.5) * speed,
                    random.nextDouble() / 1.5 * speed,
                    (random.nextDouble() - 0.5) * speed);
        }
        server.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * UPDATE_CLIENTS makes the server send getUpdatePacket to players tracking this chunk.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Component offsets pack four ints per direction (present flag, x, y, z), so a north component
     * 5 blocks away writes 1, 0, 0, -5. The detonation age is not saved here; only getUpdateTag
     * adds it.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ReactorState state = controller.snapshot();
        output.putInt("schema", state.schema());
        output.putString("phase", state.phase().name());
        output.putBoolean("structure_valid", state.structureValid());
        output.putBoolean("fail_safe", state.failSafe());
        output.putDouble("fuel", state.fuel());
        output.putDouble("chaos", state.chaos());
        output.putDouble("temperature", state.temperature());
        output.putDouble("flux", state.flux());
        output.putDouble("drive", state.drive());
        output.putDouble("stress", state.stress());
        output.putDouble("containment", state.containment());
        output.putDouble("max_containment", state.maxContainment());
        output.putLong("reservoir", state.reservoir());
        output.putLong("max_reservoir", state.maxReservoir());
        int[] offsets = new int[Direction.values().length * 4];
        for (int index = 0; index < Direction.values().length; index++) {
            BlockPos offset = components[index];
            offsets[index * 4] = offset == null ? 0 : 1;
            if (offset != null) {
                offsets[index * 4 + 1] = offset.getX();
                offsets[index * 4 + 2] = offset.getY();
                offsets[index * 4 + 3] = offset.getZ();
            }
        }
        output.putIntArray("component_offsets", offsets);
        output.putString("stabilizer_axis", stabilizerAxis.name());
        output.putInt("explosion_countdown", explosionCountdown);
        output.putDouble("generation_rate", rates.generation());
        output.putDouble("containment_upkeep", rates.containmentUpkeep());
        output.putDouble("fuel_burn", rates.fuelBurn());
        output.putDouble("stress_change", rates.stressChange());
    }

    /**
     * Offsets come from "component_offsets", else "components"; any array of the wrong length
     * leaves every slot empty. On the client a running detonation age keeps the larger of local
     * and received values, so the effect never jumps back; e.g., local 37 and received 30 keep 37.
     * On the server the age is -1 when absent. Rates are read only for schema 2, with non-finite
     * values replaced by 0.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        controller.restore(readState(input));
        int[] offsets = input.getIntArray("component_offsets")
                .or(() -> input.getIntArray("components")).orElse(new int[0]);
        for (int index = 0; index < Direction.values().length; index++) {
            components[index] = offsets.length == Direction.values().length * 4
                    && offsets[index * 4] == 1
                    ? new BlockPos(offsets[index * 4 + 1], offsets[index * 4 + 2],
                    offsets[index * 4 + 3])
                    : null;
        }
        try {
            stabilizerAxis = Direction.Axis.valueOf(input.getStringOr("stabilizer_axis", "Y"));
        } catch (IllegalArgumentException ignored) {
            stabilizerAxis = Direction.Axis.Y;
        }
        explosionCountdown = input.getIntOr("explosion_countdown", -1);
        int savedAge = input.getIntOr("detonation_age", -1);
        detonationAge = level != null && level.isClientSide()
                && detonationAge >= 0 && savedAge >= 0
                ? Math.max(detonationAge, savedAge) : savedAge;
        rates = input.getIntOr("schema", 2) == 2
                ? new ReactorController.Rates(
                finite(input.getDoubleOr("generation_rate", 0)),
                finite(input.getDoubleOr("containment_upkeep", 0)),
                finite(input.getDoubleOr("fuel_burn", 0)),
                finite(input.getDoubleOr("stress_change", 0)))
                : ReactorController.Rates.NONE;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0;
    }

    /**
     * A missing schema counts as 2. Schema 1 is rebuilt from the old fuel keys, and any other
     * schema throws. An unknown phase name becomes INVALID. If the state constructor rejects the
     * values, the reactor is rebuilt from its flags and fuel alone, keeping the fuel.
     */
    private static ReactorState readState(ValueInput input) {
        int schema = input.getIntOr("schema", 2);
        boolean structure = input.getBooleanOr("structure_valid", false);
        boolean failSafe = input.getBooleanOr("fail_safe", false);
        if (schema == 1) {
            return ReactorState.migrateLegacy(structure, failSafe,
                    input.getDoubleOr("reactable_fuel", 0), input.getDoubleOr("converted_fuel", 0));
        }
        if (schema != 2) {
            throw new IllegalArgumentException("Unsupported reactor schema: " + schema);
        }
        double fuel = input.getDoubleOr("fuel", 0);
        double chaos = input.getDoubleOr("chaos", 0);
        ReactorPhase phase;
        try {
            phase = ReactorPhase.valueOf(input.getStringOr("phase", ReactorPhase.INVALID.name()));
        } catch (IllegalArgumentException ignored) {
            phase = ReactorPhase.INVALID;
        }
        try {
            return new ReactorState(schema, phase, structure, failSafe, fuel, chaos,
                    input.getDoubleOr("temperature", 20),
                    input.getDoubleOr("flux", 0),
                    input.getDoubleOr("drive", 0.6),
                    input.getDoubleOr("stress", 0),
                    input.getDoubleOr("containment", 0),
                    input.getDoubleOr("max_containment", 0),
                    input.getLongOr("reservoir", 0),
                    input.getLongOr("max_reservoir", 0));
        } catch (IllegalArgumentException corrupt) {
            return ReactorState.migrateLegacy(structure, failSafe, fuel, chaos);
        }
    }

    /**
     * The fuel component is written only when the total is above zero, so an empty reactor's item
     * carries none.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        ReactorState state = controller.snapshot();
        if (state.fuel() + state.chaos() > 0) {
            builder.set(DraconicNext.content().reactor.fuel.get(),
                    new ReactorFuel(state.fuel(), state.chaos()));
        }
    }

    /**
     * Only fuel is taken from the item; all other reactor state starts from the controller's
     * defaults.
     */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        ReactorFuel fuel = components.get(DraconicNext.content().reactor.fuel.get());
        if (fuel != null) {
            controller.setFuel(fuel.reactable(), fuel.converted());
        }
    }

    /**
     * Adds the detonation age to the full saved state so clients can follow the blast.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putInt("detonation_age", detonationAge);
        return tag;
    }

    /**
     * The packet is built from getUpdateTag, so it carries the same data, detonation age included.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

/*
 * Server-side, the detector pays energy for each scan and counts the entities in a box around it
 * that pass its settings' type and name filters. It turns that count into a signal strength and
 * notifies its neighbours; in pulse mode the signal drops back to zero after a set number of
 * ticks. Settings changes go through the machine rules for validation and are pushed to clients
 * with a block update whose data is the full saved state. On the client, clientTick turns the head
 * toward the nearest matching entity and spawns particles. Settings also travel with the item as a
 * data component.
 */
package net.calvolor.draconicnext.common.machines;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

public final class EntityDetectorBlockEntity extends BlockEntity implements EnergyOwner {
    /**
     * Capacity and receive rate come from the machine rules; input is a second view over this same
     * store, returned by inputEnergy.
     */
    private final EnergyStore energy = DraconicNext.core().createEnergyStore(new EnergyLimits(
            MachinesContent.rules().detectorCapacity(),
            MachinesContent.rules().detectorReceive(),
            MachinesContent.rules().detectorCapacity()
    ));
    private final EnergyStore input = new ReceiveOnlyEnergy(energy);
    private DetectorSettings settings = DetectorSettings.DEFAULT;
    private int output;
    /**
     * A value of -1 means the timer has not been set yet; serverTick replaces it with the
     * configured scan interval before counting down.
     */
    private int scanTimer = -1;
    /**
     * Ticks left before a pulse output is reset to zero; 0 means no pulse is pending.
     */
    private int pulseTimer;
    public float hRot;

    public EntityDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(MachinesContent.get().detectorEntity.get(), pos, state);
    }

    @Override public EnergyStore energy() {
        return energy;
    }

    public EnergyStore inputEnergy() {
        return input;
    }

    public DetectorSettings settings() {
        return settings;
    }

    public int output() {
        return output;
    }

    public boolean advanced() {
        return getBlockState().getBlock() instanceof EntityDetectorBlock block && block.advanced();
    }

    /**
     * Energy cost of one scan, derived from the configured range and the config power modifier.
     */
    public long scanCost() {
        return MachinesContent.rules().detectorScanCost(
                settings.config().range(),
                MachinesContent.config().entityDetectorPowerModifier()
        );
    }

    public static void serverTick(
            Level level, BlockPos pos, BlockState state, EntityDetectorBlockEntity detector
    ) {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        var rules = MachinesContent.rules();
        // The pulse countdown runs every tick, before the scan timer check, so a pulse can end on
        // a tick that does not scan.
        if (detector.pulseTimer > 0 && --detector.pulseTimer == 0) {
            detector.setOutput(0);
        }
        // With an interval of 20, the first tick sets the timer to 20 and decrements it, and the
        // scan happens on the tick that finds it at 0, so scans are 21 ticks apart.
        if (detector.scanTimer < 0) {
            detector.scanTimer = detector.settings.config().scanInterval();
        }
        if (detector.scanTimer > 0) {
            detector.scanTimer--;
            return;
        }

        long cost = detector.scanCost();
        // With too little energy, the output is cleared and a retry is scheduled after the rules'
        // retry delay instead of the full interval.
        if (detector.energy.amount() < cost) {
            detector.setOutput(0);
            detector.scanTimer = rules.detectorRetryTicks();
            return;
        }
        // The cost is taken before scanning, and the timer is reset so the next scan is counted
        // from this tick.
        detector.energy.extract(cost, false);
        detector.scanTimer = detector.settings.config().scanInterval();
        detector.scan();
    }

    // Animation state updated by clientTick; not saved.
    public float yRot = (float) Math.PI / 2F;
    /**
     * Rotations from the previous tick, captured before each update so the per-tick clamps below
     * have a reference.
     */
    public float lastHRot;
    public float lastYRot;

    /**
     * Picks the matching entity with the smallest squared distance to the block centre within the
     * scan box.
     */
    private void updateAnimation(Level level, BlockPos pos) {
        Entity closest = null;
        double closestDistance = -1.0;
        var center = Vec3.atCenterOf(pos);
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(pos).inflate(settings.config().range()), this::matches)) {
            double distance = entity.distanceToSqr(center);
            if (closest == null || distance < closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }

        lastHRot = hRot;
        lastYRot = yRot;
        if (closest != null) {
            double xDist = closest.getX() - center.x;
            double zDist = closest.getZ() - center.z;
            double yDist = closest.getEyeY() - center.y;
            double distance = Math.sqrt(closest.distanceToSqr(center));
            // hRot is the horizontal angle toward the target; yRot is atan2 of the straight-line
            // distance over the eye-height difference.
            hRot = (float) Math.atan2(zDist, xDist);
            // Adding 2π when the angle wraps negative while the previous value was above 0.5 keeps
            // it near the previous value, so the clamp does not swing the head the long way round.
            if (hRot < 0F && lastHRot > 0.5) hRot += 2F * (float) Math.PI;
            yRot = (float) Math.atan2(distance, yDist);
            // Turning is limited to 0.5 radians horizontally and 0.1 radians vertically per tick.
            hRot = Math.clamp(hRot, lastHRot - 0.5F, lastHRot + 0.5F);
            yRot = Math.clamp(yRot, lastYRot - 0.1F, lastYRot + 0.1F);
        } else {
            // With no target, the head spins 0.02 radians per tick and yRot eases toward π/2 by
            // 0.02 per tick.
            hRot = (hRot + 0.02F) % (2F * (float) Math.PI);
            if (hRot < 0F && lastHRot > 0.5) {
                hRot += 2F * (float) Math.PI;
            }
            if (yRot % Math.PI > Math.PI / 2D) {
                yRot -= 0.02F;
            }
            if (yRot % Math.PI < Math.PI / 2D) {
                yRot += 0.02F;
            }
        }
    }

    public static void clientTick(
            Level level, BlockPos pos, BlockState state, EntityDetectorBlockEntity detector
    ) {
        detector.updateAnimation(level, pos);
        var random = level.getRandom();
        // The first particle starts at the block centre with a small random horizontal offset and
        // drift.
        double size = 0.4D * (random.nextFloat() + 0.1D);
        double speed = 0.02D;
        level.addAlwaysVisibleParticle(
                CustomParticleOptions.effect(7, 0xFF00FFFF, (float) size, 30 + random.nextInt(10),
                        0.0002F, 0.5D, 0D, 0D, 20),
                pos.getX() + 0.5D + (-0.5D + random.nextDouble()) * 0.1D,
                pos.getY() + 0.5D + 0.005D,
                pos.getZ() + 0.5D + (-0.5D + random.nextDouble()) * 0.1D,
                (-0.5D + random.nextDouble()) * speed,
                0D,
                (-0.5D + random.nextDouble()) * speed
        );
        // The second particle appears at one of four corners: corner / 2 picks the x offset and
        // corner % 2 picks the z offset, each 0.14 or 0.86; for example, corner 2 gives x + 0.86
        // and z + 0.14.
        int corner = random.nextInt(4);
        size = 0.3D * (random.nextFloat() + 0.2D);
        speed = 0.002D;
        int colour = detector.advanced() ? 0xFFFFB300 : 0xFF4D00FF;
        level.addAlwaysVisibleParticle(
                CustomParticleOptions.effect(7, colour, (float) size, 10 + random.nextInt(10),
                        0.0002F, 0.15D, 0D, 0D, 20),
                pos.getX() + 0.14D + (corner / 2) * 0.72D,
                pos.getY() + 0.17D,
                pos.getZ() + 0.14D + (corner % 2) * 0.72D,
                (-0.5D + random.nextDouble()) * speed,
                0D,
                (-0.5D + random.nextDouble()) * speed
        );
    }

    private void scan() {
        var config = settings.config();
        int count = level.getEntities((Entity) null, new AABB(worldPosition)
                .inflate(config.range()), this::matches).size();
        // The rules map the count, threshold and full-at value to a strength. In pulse mode a
        // non-zero strength starts the pulse countdown; otherwise any pending pulse is cancelled.
        int strength = MachinesContent.rules().detectorSignal(count, config.threshold(), config.fullAt());
        setOutput(strength);
        pulseTimer = config.pulseMode() && strength > 0 ? MachinesContent.rules().detectorPulseTicks() : 0;
        setChanged();
    }

    private void setOutput(int strength) {
        // An unchanged strength skips the neighbour updates.
        if (strength == output) {
            return;
        }
        output = strength;
        notifyNeighbours();
        setChanged();
    }

    private boolean matches(Entity entity) {
        // Dead entities and spectators never count.
        if (!entity.isAlive() || entity.isSpectator()) return false;
        boolean advanced = advanced();
        // Order matters: Enemy is tested before LivingEntity so hostile mobs use the hostile flag,
        // and non-living entities count only on an advanced detector with other enabled.
        boolean typed = entity instanceof Player ? settings.players()
                : entity instanceof Enemy ? settings.hostile()
                : entity instanceof LivingEntity ? settings.passive()
                : advanced && settings.other();
        if (!typed) return false;
        // Name filtering applies only to an advanced detector with a non-empty list.
        if (!advanced || settings.names().isEmpty()) return true;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        // A name that begins with [player]: in any case matches only a player whose scoreboard
        // name equals the rest. Any other name matches the entity type id, the scoreboard name or
        // the custom name, ignoring case.
        boolean listed = settings.names().stream().anyMatch(name ->
                name.regionMatches(true, 0, "[player]:", 0, 9)
                        ? entity instanceof Player && name.substring(9)
                                .equalsIgnoreCase(entity.getScoreboardName())
                        : name.equalsIgnoreCase(id)
                        || name.equalsIgnoreCase(entity.getScoreboardName())
                        || entity.hasCustomName()
                        && name.equalsIgnoreCase(entity.getCustomName().getString()));
        // In whitelist mode only listed entities count; otherwise listed entities are excluded, so
        // a non-whitelist list of minecraft:cow ignores cows.
        return settings.whitelist() == listed;
    }

    private void notifyNeighbours() {
        // Updates are sent around the block and around each of its six neighbours, so blocks two
        // steps away also re-read the signal.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(worldPosition.relative(direction), getBlockState().getBlock());
        }
    }

    public void adjust(MachineRules.DetectorAdjustment adjustment, boolean largeStep) {
        var config = MachinesContent.rules().adjustDetector(
                settings.config(), advanced(), adjustment, largeStep);
        // A changed interval restarts the countdown at the new value so it takes effect
        // immediately.
        if (config.scanInterval() != settings.config().scanInterval()) {
            scanTimer = config.scanInterval();
        }
        configure(settings.withConfig(config));
    }

    public void configure(DetectorSettings settings) {
        // The config is validated against the block's advanced flag before it is stored, and the
        // change is then sent to clients.
        this.settings = settings.withConfig(MachinesContent.rules().validateDetector(
                settings.config(), advanced()));
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Scan and pulse timers are not saved; a newly created detector starts its scan countdown from
     * the configured interval.
     */
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("detector_settings", DetectorSettings.CODEC, settings);
        output.putLong("energy", energy.amount());
        output.putInt("output", this.output);
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        settings = input.read("detector_settings", DetectorSettings.CODEC).orElse(DetectorSettings.DEFAULT);
        // Stored energy is clamped to 0 to capacity and output to 0 to 15 on load.
        energy.restore(new EnergyState(Math.clamp(input.getLongOr("energy", 0L), 0L, energy.limits().capacity()), energy.limits()));
        output = Math.clamp(input.getIntOr("output", 0), 0, 15);
    }

    /**
     * The update tag is the full saved data, so clients also receive energy and output.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Settings are copied into the item's components and revalidated when the block is placed
     * again, because the placed block's advanced flag decides which settings are valid.
     */
    @Override protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(MachinesContent.get().detectorSettings.get(), settings);
    }

    @Override protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        var stored = components.get(MachinesContent.get().detectorSettings.get());
        if (stored != null) {
            settings = stored.withConfig(MachinesContent.rules().validateDetector(
                    stored.config(), advanced()));
        }
    }
}

/*
 * Implements a flying boss mob. On the server it steers itself, keeps a shield topped up, links to
 * the nearest crystal, smashes blocks and deals ram and bite damage, while a phase manager
 * supplies the current behaviour and a lazily built controller does the shield and attack
 * arithmetic. Each server aiStep ticks the current phase, steers by glide or hover inside the
 * leash around the arena origin, rebuilds the body, neck and head points, then applies contact
 * damage and block smashing. Clients learn the phase id, crystal id, shield values, beam offsets
 * and a packed sync word through synched entity data. Every hit goes through hurtGuardian, and a
 * lethal hit starts a DYING phase instead of vanilla death. Removal by kill or KILLED stays
 * blocked until the death ticks reach GuardianTimeline.END_TICK.
 */
package net.calvolor.draconicnext.common.guardian;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.AttackDecision;
import net.calvolor.draconicnext.api.guardian.GuardianController;
import net.calvolor.draconicnext.api.guardian.GuardianMemory;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.guardian.phase.AscendPhase;
import net.calvolor.draconicnext.common.guardian.phase.GuardianPhaseInstance;
import net.calvolor.draconicnext.common.guardian.phase.GuardianPhaseManager;
import net.calvolor.draconicnext.common.tools.DraconicSpearItem;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class DraconicGuardian extends Mob implements Enemy {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final float BOLT_POWER = 15.0F;
    public static final double BOLT_RADIUS = 15.0;

    /**
     * Until tickCount reaches 40 (two seconds at 20 ticks per second), isImmune is true on the
     * server, so freshly spawned guardians ignore all damage.
     */
    private static final int EMERGENCE_TICKS = 40;
    /**
     * Ram damage is RAM_BASE plus RAM_SPEED times the speed fraction. For example, moving 1.5
     * blocks per tick gives 1.5 / FULL_SPEED = 0.5, so the damage is 15 + 7.5 = 22.5.
     */
    private static final float RAM_BASE = 15.0F;
    private static final float RAM_SPEED = 15.0F;
    /**
     * A flat amount dealt every server tick to each entity inside the head box, whatever the
     * speed.
     */
    private static final float BITE_DAMAGE = 20.0F;
    /**
     * Velocity in blocks per tick that counts as full speed; flap and contact divide by it and cap
     * the result at 1.
     */
    private static final double FULL_SPEED = 3.0;

    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);
    /**
     * Holds the linked crystal's entity id, or -1 when there is none; clients resolve it back to
     * an entity in linkedCrystal().
     */
    private static final EntityDataAccessor<Integer> DATA_CRYSTAL = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SHIELD = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_SHIELD = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_ORIGIN = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);
    /**
     * Beam endpoints are stored as offsets from the guardian's position at the moment setBeam was
     * called, not as world coordinates.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_BEAM_START = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_BEAM_END = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_BEAM_POWER = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.FLOAT);
    /**
     * The packed function/value word and its counter; clients only act on the value when the
     * counter changes.
     */
    private static final EntityDataAccessor<Integer> DATA_SYNC_VALUE = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SYNC_COUNT = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DEVOURER_TRANSFORM = SynchedEntityData.defineId(DraconicGuardian.class, EntityDataSerializers.INT);

    /**
     * Records Y and yaw on each aiStep that passes the NoAI check. updateParts reads samples 0, 5
     * and 10 to derive head pitch and lift.
     */
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    /**
     * oFlapTime keeps the previous tick's flapTime so clientSounds can detect a downstroke
     * crossing between two ticks; one unit of flapTime is one full wing cycle.
     */
    public float oFlapTime;
    public float flapTime;
    /**
     * The yaw change applied this tick. glide eases it, hover decays it, and updateParts also uses
     * it to swing the head against the turn.
     */
    public float bank;
    /**
     * Reassigned every server aiStep from smash(): true when some solid block stayed in the way.
     * It cuts the flap rate to 60% and glide velocity to 85%.
     */
    public boolean slowed;

    private final GuardianPhaseManager phaseManager;
    /**
     * Stays null until controller() is first called; isExposed relies on this and reports false
     * before then.
     */
    @Nullable private GuardianController controller;
    /**
     * Server-side link only; clients go through DATA_CRYSTAL instead.
     */
    @Nullable private GuardianCrystal linkedCrystal;
    @Nullable private GuardianFightManager fight;
    @Nullable private UUID killerId;
    /**
     * Together with lastAttackTime, this lets pickTarget favour the most recent player attacker
     * for 200 ticks.
     */
    @Nullable private UUID lastAttacker;
    private long lastAttackTime;
    /**
     * Set in onCrystalDestroyed for a nearby eligible player. The VENDETTA target mode and
     * vendettaDistance look it up.
     */
    @Nullable private UUID vendettaTarget;
    /**
     * Memory read from save data before the controller exists; controller() applies it once and
     * then clears it.
     */
    @Nullable private GuardianMemory pendingMemory;
    /**
     * A client-side countdown to the next growl, reset to 240–479 ticks after each growl.
     */
    private int growlTime = 160;
    /**
     * Set to 4 whenever a strike sound plays and decremented each tick, so shield strike sounds
     * play at most about once every four ticks.
     */
    private int strikeSoundCooldown;
    /**
     * The part positions start as the shared Vec3.ZERO instance. aiStep uses an identity check
     * against it to build the parts before the first phase tick uses them.
     */
    private Vec3 headPos = Vec3.ZERO;
    private Vec3 neckPos = Vec3.ZERO;
    private Vec3 bodyPos = Vec3.ZERO;
    /**
     * Only completeDeathSequence sets this; it lets remove(KILLED) and kill() go through once the
     * death sequence has finished.
     */
    private boolean allowRemoval;
    /**
     * The leash state is carried between ticks and fed back into GuardianLeash.returning, so going
     * home persists across ticks.
     */
    private boolean returning;
    /**
     * -1 means the client has not seen a counter yet. The first observed count only becomes the
     * baseline, so a sync word already present when the entity loads is not replayed.
     */
    private int lastSyncCount = -1;

    /**
     * Overrides the max health base with the current config value, then fills health to match.
     * noPhysics lets move() pass through blocks; block collision is handled by smash instead.
     * phaseManager is created after super returns.
     */
    public DraconicGuardian(EntityType<? extends DraconicGuardian> type, Level level) {
        super(type, level);
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(GuardianConfig.current().chaosGuardianHealth());
        }
        setHealth(getMaxHealth());
        this.noPhysics = true;
        setPersistenceRequired();
        this.phaseManager = new GuardianPhaseManager(this);
    }

    /**
     * Registers the config defaults. The constructor then replaces the max health base per
     * instance with the current config value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, GuardianConfig.DEFAULTS.chaosGuardianHealth())
                .add(Attributes.CAMERA_DISTANCE, 16.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, GuardianPhase.IDLE.id());
        builder.define(DATA_CRYSTAL, -1);
        builder.define(DATA_SHIELD, 0.0F);
        // This is only the starting maximum; tick replaces it with the controller's value whenever
        // the two differ by more than 0.5.
        builder.define(DATA_MAX_SHIELD, (float) GuardianConfig.current().guardianShield());
        builder.define(DATA_ORIGIN, Optional.empty());
        builder.define(DATA_DEATH_TICKS, 0);
        builder.define(DATA_BEAM_START, new Vector3f());
        builder.define(DATA_BEAM_END, new Vector3f());
        builder.define(DATA_BEAM_POWER, 0.0F);
        builder.define(DATA_SYNC_VALUE, 0);
        builder.define(DATA_SYNC_COUNT, 0);
        builder.define(DATA_DEVOURER_TRANSFORM, 0);
    }

    public static GuardianRules rules() {
        return DraconicNext.core().guardianRules();
    }

    public GuardianPhaseManager phases() {
        return phaseManager;
    }

    /**
     * Built on first use from the config settings, with health set to max(1, (int) maxHealth). The
     * seed is the UUID's low 64 bits XOR the current game time, so it varies between instances and
     * between creation times.
     */
    public GuardianController controller() {
        if (controller == null) {
            controller = DraconicNext.core().createGuardianController(
                    GuardianConfig.current().settings().withHealth(Math.max(1, (int) getMaxHealth())),
                    getUUID().getLeastSignificantBits() ^ level().getGameTime());
            if (pendingMemory != null) {
                controller.restore(pendingMemory);
            }
            pendingMemory = null;
        }
        return controller;
    }

    @Nullable
    public GuardianFightManager fight() {
        return fight;
    }

    public void setFight(@Nullable GuardianFightManager fight) {
        this.fight = fight;
    }

    @Nullable
    public BlockPos arenaOrigin() {
        return entityData.get(DATA_ORIGIN).orElse(null);
    }

    public void setArenaOrigin(@Nullable BlockPos origin) {
        entityData.set(DATA_ORIGIN, Optional.ofNullable(origin));
    }

    /**
     * Falls back to the guardian's own block position when no arena origin is set, so
     * arena-relative maths always has an anchor.
     */
    public BlockPos arenaOrFallback() {
        BlockPos origin = arenaOrigin();
        return origin == null ? blockPosition() : origin;
    }

    /**
     * With origin (100, 64, 100) and offset (0, 10, 0), this returns the centre of block (100, 74,
     * 100), which is (100.5, 74.5, 100.5).
     */
    public Vec3 arenaPoint(GuardianRules.Offset offset) {
        BlockPos origin = arenaOrFallback();
        return Vec3.atCenterOf(origin.offset(offset.x(), offset.y(), offset.z()));
    }

    public float getShieldPower() {
        return entityData.get(DATA_SHIELD);
    }

    /**
     * Clamps negative values to 0 and pushes every change to the fight manager, if one is
     * attached.
     */
    public void setShieldPower(float shield) {
        entityData.set(DATA_SHIELD, Math.max(0.0F, shield));
        if (fight != null) {
            fight.guardianUpdate(this);
        }
    }

    public float maxShield() {
        return entityData.get(DATA_MAX_SHIELD);
    }

    /**
     * Returns 0 when the maximum is zero or negative, which avoids division by zero. Otherwise the
     * result is clamped to [0, 1]; for example, 300 of 1200 gives 0.25.
     */
    public float shieldFraction() {
        float max = maxShield();
        return max <= 0.0F ? 0.0F : Mth.clamp(getShieldPower() / max, 0.0F, 1.0F);
    }

    /**
     * Crystal counts come from the fight manager and read 0 when no fight is attached, which is
     * what regenerate and absorb then receive.
     */
    public int aliveCrystals() {
        return fight == null ? 0 : fight.aliveCrystals();
    }

    public int totalCrystals() {
        return fight == null ? 0 : fight.totalCrystals();
    }

    public int getDeathTicks() {
        return entityData.get(DATA_DEATH_TICKS);
    }

    public void setDeathTicks(int ticks) {
        entityData.set(DATA_DEATH_TICKS, ticks);
    }

    public boolean isDeathSequence() {
        return phaseManager.currentType() == GuardianPhase.DYING;
    }

    public int getDevourerTransformTicks() {
        return entityData.get(DATA_DEVOURER_TRANSFORM);
    }

    public void setDevourerTransformTicks(int ticks) {
        entityData.set(DATA_DEVOURER_TRANSFORM, ticks);
    }

    /**
     * Any nonzero transform tick count marks the devourer variant of death.
     */
    public boolean isDevourerDeath() {
        return getDevourerTransformTicks() != 0;
    }

    /**
     * Precedence is (emergence window AND server) OR an invulnerable phase, so on clients only the
     * phase decides.
     */
    public boolean isImmune() {
        return tickCount < EMERGENCE_TICKS && !level().isClientSide() || phaseManager.current().invulnerable();
    }

    /**
     * Always false on clients, and false on the server until controller() has built the
     * controller.
     */
    public boolean isExposed() {
        return !level().isClientSide() && controller != null && controller.exposed();
    }

    /**
     * Clients cannot hold the server's object reference, so they look the crystal up by the synced
     * entity id; an id of -1 or an unknown id gives null.
     */
    @Nullable
    public GuardianCrystal linkedCrystal() {
        if (level().isClientSide()) {
            int id = entityData.get(DATA_CRYSTAL);
            return id >= 0 && level().getEntity(id) instanceof GuardianCrystal crystal ? crystal : null;
        }
        return linkedCrystal;
    }

    /**
     * Clearing writes only the power, and only when it is nonzero; the old endpoints stay stored.
     * Setting a beam stores offsets, e.g. guardian at (10, 70, 10) and start (12, 75, 10) gives
     * (2, 5, 0).
     */
    public void setBeam(@Nullable Vec3 start, @Nullable Vec3 end, float power) {
        if (start == null || end == null || power <= 0.0F) {
            if (entityData.get(DATA_BEAM_POWER) != 0.0F) {
                entityData.set(DATA_BEAM_POWER, 0.0F);
            }
            return;
        }
        Vec3 pos = position();
        entityData.set(DATA_BEAM_START, new Vector3f((float) (start.x - pos.x), (float) (start.y - pos.y), (float) (start.z - pos.z)));
        entityData.set(DATA_BEAM_END, new Vector3f((float) (end.x - pos.x), (float) (end.y - pos.y), (float) (end.z - pos.z)));
        entityData.set(DATA_BEAM_POWER, power);
    }

    public float beamPower() {
        return entityData.get(DATA_BEAM_POWER);
    }

    public Vector3fc beamStart() {
        return entityData.get(DATA_BEAM_START);
    }

    public Vector3fc beamEnd() {
        return entityData.get(DATA_BEAM_END);
    }

    /**
     * Example: func 3 with value 70000 packs to (3 << 24) | 70000. Values wider than 24 bits keep
     * only their low 24 bits, and func keeps only its low 8.
     */
    public void sendPhaseSync(int func, int value) {
        // Function id in the top byte, value in the low 24 bits; the counter makes repeats visible to clients.
        entityData.set(DATA_SYNC_VALUE, ((func & 0xFF) << 24) | (value & 0xFFFFFF));
        entityData.set(DATA_SYNC_COUNT, entityData.get(DATA_SYNC_COUNT) + 1);
    }

    /**
     * 90000 is 300 squared, so players farther than 300 blocks away are never targets, nor are
     * dead, spectator or creative players, nor players in another level.
     */
    public boolean isAgroTarget(@Nullable Player player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && !player.isCreative()
                && player.level() == level()
                && player.distanceToSqr(this) <= 90000.0;
    }

    /**
     * With an arena origin, players farther than rules().targetRange() from the origin's block
     * centre are skipped before the isAgroTarget check. Without an origin, only isAgroTarget
     * filters.
     */
    public List<Player> targetOptions() {
        List<Player> options = new ArrayList<>();
        BlockPos origin = arenaOrigin();
        double range = rules().targetRange();
        for (Player player : level().players()) {
            if (origin != null && player.distanceToSqr(Vec3.atCenterOf(origin)) > range * range) {
                continue;
            }
            if (isAgroTarget(player)) {
                options.add(player);
            }
        }
        return options;
    }

    /**
     * Tries in order: NONE gives null; VENDETTA returns the marked player if still eligible; an
     * empty list gives null; a player attacker from the last 200 ticks wins on a coin flip;
     * otherwise the choice is uniformly random.
     */
    @Nullable
    public Player pickTarget(AttackDecision.Target mode) {
        if (mode == AttackDecision.Target.NONE) {
            return null;
        }
        List<Player> options = targetOptions();
        if (mode == AttackDecision.Target.VENDETTA && vendettaTarget != null) {
            for (Player player : options) {
                if (player.getUUID().equals(vendettaTarget)) {
                    return player;
                }
            }
        }
        if (options.isEmpty()) {
            return null;
        }
        if (lastAttacker != null && level().getGameTime() - lastAttackTime < 200L && random.nextBoolean()) {
            for (Player player : options) {
                if (player.getUUID().equals(lastAttacker)) {
                    return player;
                }
            }
        }
        return options.get(random.nextInt(options.size()));
    }

    /**
     * Returns -1 as a sentinel when there is no vendetta target or that player is not currently a
     * target option.
     */
    public double vendettaDistance() {
        if (vendettaTarget == null) {
            return -1.0;
        }
        for (Player player : targetOptions()) {
            if (player.getUUID().equals(vendettaTarget)) {
                return player.distanceTo(this);
            }
        }
        return -1.0;
    }

    /**
     * Charged attacks are not set directly: ASCEND is set and told which phase to launch. A
     * targeted attack with nobody to target is reported to the controller as started and then
     * finished unsuccessfully, so it can choose again, and no phase change happens.
     */
    public void startAttack(AttackDecision decision) {
        GuardianPhase phase = decision.phase();
        if (phase == null) {
            return;
        }
        if (phase.charged()) {
            ((AscendPhase) phaseManager.set(GuardianPhase.ASCEND)).launch(phase);
            return;
        }
        Player target = pickTarget(decision.target());
        if (phase.targeted() && target == null) {
            controller().attackStarted(phase);
            controller().attackFinished(phase, false);
            return;
        }
        GuardianPhaseInstance instance = phaseManager.set(phase);
        if (target != null) {
            instance.setTarget(target);
        }
    }

    /**
     * Takes the head point, moves 1.5 blocks along the flat facing and lifts 0.5.
     */
    public Vec3 mouth() {
        Vec3 forward = forward();
        return headPos.add(forward.scale(1.5)).add(0.0, 0.5, 0.0);
    }

    public Vec3 headPosition() {
        return headPos;
    }

    /**
     * Horizontal unit vector for the current yaw in this class's convention: yaw 0 gives (0, 0,
     * -1) and yaw 90 gives (1, 0, 0).
     */
    public Vec3 forward() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(Mth.sin(yaw), 0.0, -Mth.cos(yaw));
    }

    /**
     * The inverse of forward(): dx = 1, dz = 0 gives 90 degrees, and dx = 0, dz = -1 gives 0
     * degrees.
     */
    public static float yawToward(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(dx, -dz));
    }

    /**
     * Turns by the shortest way around, limited to maxStep. Example: from yaw 170 toward -170,
     * wrapDegrees(-340) is 20, which is clamped to maxStep (say 5), so the yaw moves +5 across 180
     * instead of 340 the other way.
     */
    public void turnToward(Vec3 point, float maxStep) {
        float target = yawToward(point.x - getX(), point.z - getZ());
        float diff = Mth.wrapDegrees(target - getYRot());
        this.bank = Mth.clamp(diff, -maxStep, maxStep);
        setYRot(getYRot() + this.bank);
        this.yBodyRot = getYRot();
    }

    /**
     * On the server, each tick repairs broken max health, feeds the player count to the
     * controller, rescales the shield when the controller's maximum shifts, regenerates the shield
     * outside death, and looks for a fight manager every 20 ticks while none is attached.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.strikeSoundCooldown > 0) {
            this.strikeSoundCooldown--;
        }
        // Records the client's first sync counter as the baseline; onSyncedDataUpdated ignores
        // changes until this is set.
        if (level().isClientSide() && lastSyncCount < 0) {
            lastSyncCount = entityData.get(DATA_SYNC_COUNT);
        }
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        validateMaxHealth();
        GuardianController brain = controller();
        // The engaged player count comes from the fight when one exists; otherwise the local
        // target option count is used.
        brain.observe(fight == null ? targetOptions().size() : fight.engagedPlayers());
        float max = brain.maxShield();
        float previousMax = maxShield();
        // Keeps the fill fraction when the maximum changes: 600 of 1000 becomes 900 of 1500. A
        // previous maximum of 0 or less counts as full.
        if (Math.abs(max - previousMax) > 0.5F) {
            float fraction = previousMax <= 0.0F ? 1.0F : getShieldPower() / previousMax;
            entityData.set(DATA_MAX_SHIELD, max);
            setShieldPower(fraction * max);
        }
        if (!isDeathSequence()) {
            float shield = brain.regenerate(getShieldPower(), aliveCrystals(), totalCrystals());
            if (shield != getShieldPower()) {
                setShieldPower(shield);
            }
        }
        if (fight == null && tickCount % 20 == 0) {
            this.fight = GuardianFights.findForGuardian(server, getUUID());
            if (this.fight != null) {
                this.fight.guardianUpdate(this);
            }
        }
    }

    /**
     * If some effect has pushed max health below 1, all modifiers are stripped and the base is
     * restored from config. Health is refilled only if it also fell below 1.
     */
    private void validateMaxHealth() {
        if (getMaxHealth() >= 1.0F) {
            return;
        }
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        LOGGER.error("Guardian max health was {} (base {}). Restoring it.", getMaxHealth(), health.getBaseValue());
        health.removeModifiers();
        health.setBaseValue(GuardianConfig.current().chaosGuardianHealth());
        if (getHealth() < 1.0F) {
            setHealth(getMaxHealth());
        }
    }

    /**
     * Replaces the whole living-entity AI step; super.aiStep is never called, so movement happens
     * only through glide, hover and step.
     */
    @Override
    public void aiStep() {
        GuardianPhaseInstance phase = phaseManager.current();
        if (level().isClientSide()) {
            setHealth(getHealth());
            clientSounds(phase);
        }
        oFlapTime = flapTime;
        flap(phase);
        setYRot(Mth.wrapDegrees(getYRot()));
        // NoAI guardians hold their wings at mid-cycle and skip flight history, movement, part
        // updates and contact.
        if (isNoAi()) {
            flapTime = 0.5F;
            return;
        }

        flightHistory.record(getY(), getYRot());
        if (level() instanceof ServerLevel server) {
            if (headPos == Vec3.ZERO) {
                updateParts();
            }
            updateLinkedCrystal(server);
            phase.serverTick(server);
            // If the phase changed itself during its tick, the new phase is ticked at once, so no
            // tick passes with a phase that never ran.
            if (phaseManager.current() != phase) {
                phase = phaseManager.current();
                phase.serverTick(server);
            }
            phaseManager.globalServerTick();
            if (!isDeathSequence()) {
                Vec3 target = phase.targetLocation();
                BlockPos origin = arenaOrigin();
                if (origin != null) {
                    // When returning, the home point overrides the phase's target. Otherwise a
                    // non-null phase target is passed through GuardianLeash.goal.
                    returning = GuardianLeash.returning(returning, position(), origin);
                    target = returning ? GuardianLeash.home(origin)
                            : (target == null ? null : GuardianLeash.goal(target, origin));
                }
                // A hovering phase hovers even with no target and just drifts to rest. A gliding
                // phase with no target gets no move this tick.
                if (phase.hovering() && !returning) {
                    hover(target, origin);
                } else if (target != null) {
                    glide(phase, target, origin);
                }
            }
        } else {
            getInterpolation().interpolate();
            phase.clientTick();
        }

        yBodyRot = getYRot();
        updateParts();
        if (level() instanceof ServerLevel server) {
            // Ram and bite damage are skipped while dying or hovering, but smash runs every server
            // tick, including during death.
            if (!isDeathSequence() && !phase.hovering()) {
                contact(server);
            }
            slowed = smash(server);
            if (fight != null) {
                fight.guardianUpdate(this);
            }
        }
    }

    /**
     * A flap sound plays when the wing sine crosses from positive to zero or below, which happens
     * once per flap cycle.
     */
    private void clientSounds(GuardianPhaseInstance phase) {
        if (isSilent()) {
            return;
        }
        float now = Mth.sin(this.flapTime * (float) Math.PI * 2.0F);
        float before = Mth.sin(this.oFlapTime * (float) Math.PI * 2.0F);
        if (before > 0.0F && now <= 0.0F) {
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                    getSoundSource(), 1.4F, 0.75F + random.nextFloat() * 0.25F, false);
        }
        // The growl countdown runs only outside hovering phases.
        if (!phase.hovering() && --this.growlTime < 0) {
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    getSoundSource(), 1.1F, 0.7F + random.nextFloat() * 0.25F, false);
            this.growlTime = 240 + random.nextInt(240);
        }
    }

    /**
     * Flap rate is in cycles per tick. Hovering uses a fixed 0.085, about 12 ticks per beat. In
     * flight: level and stationary gives 0.03 + 0.02 = 0.05, while full speed climbing at 0.5 per
     * tick gives 0.03 + 0.05 = 0.08.
     */
    private void flap(GuardianPhaseInstance phase) {
        Vec3 motion = getDeltaMovement();
        float rate;
        if (phase.hovering()) {
            rate = 0.085F;
        } else {
            float speed = (float) Math.min(1.0, motion.horizontalDistance() / FULL_SPEED);
            float climb = Mth.clamp((float) motion.y * 2.0F, 0.0F, 1.0F);
            rate = 0.03F + 0.05F * climb + 0.02F * (1.0F - speed);
        }
        if (this.slowed) {
            rate *= 0.6F;
        }
        this.flapTime += rate;
    }

    public boolean isReturning() {
        return returning;
    }

    /**
     * Steers toward the target. The turn limit shrinks with speed and grows with leash pressure:
     * turnRate 6 at speed 1 with no pressure allows 3.75 degrees per tick. Bank eases 30% of the
     * way toward the wanted rate each tick.
     */
    private void glide(GuardianPhaseInstance phase, Vec3 target, @Nullable BlockPos origin) {
        Vec3 to = target.subtract(position());
        double distance = to.length();
        float desiredYaw = yawToward(to.x, to.z);
        float diff = Mth.wrapDegrees(desiredYaw - getYRot());
        float speedNow = (float) getDeltaMovement().horizontalDistance();
        Vec3 heading = speedNow > 0.05F ? getDeltaMovement() : forward();
        double pressure = origin == null ? 0.0 : GuardianLeash.pressure(position(), heading, origin);
        float maxTurn = phase.turnRate() / (1.0F + speedNow * 0.6F) * (1.0F + 2.0F * (float) pressure);
        float wantedRate = Mth.clamp(diff * 0.25F, -maxTurn, maxTurn);
        this.bank += (wantedRate - this.bank) * 0.3F;
        setYRot(getYRot() + this.bank);

        Vec3 forward = forward();
        // When facing 90 degrees or more away from the target, cruise drops to 45%, and leash
        // pressure removes up to half of it. Inside the arrival radius, speed scales down linearly
        // but never below 25%.
        double align = Math.max(0.0, Math.cos(Math.toRadians(diff)));
        double speed = phase.cruiseSpeed() * (0.45 + 0.55 * align) * (1.0 - 0.5 * pressure);
        double arrival = phase.arrivalRadius();
        if (arrival > 0.0 && distance < arrival) {
            speed *= Math.max(0.25, distance / arrival);
        }
        // Climb is 8% of the height gap, capped by the phase's climbRate; a 20-block gap gives 1.6
        // before the cap.
        double climb = Mth.clamp(to.y * 0.08, -phase.climbRate(), phase.climbRate());
        Vec3 desired = forward.scale(speed).add(0.0, climb, 0.0);
        // The blend factor is at least 0.15 + 0.25 * pressure, so the pull back toward the leash
        // takes hold faster than the phase's own acceleration would allow.
        Vec3 velocity = getDeltaMovement().lerp(desired, Math.max(phase.acceleration(), 0.15 + 0.25 * pressure));
        if (this.slowed) {
            velocity = velocity.scale(0.85);
        }
        step(velocity, origin);
    }

    /**
     * Damps velocity by 20% per tick and blends 20% of a pull worth 5% of the offset, capped at
     * 0.45. A target 20 blocks away pulls at 0.45, not 1.0.
     */
    private void hover(@Nullable Vec3 target, @Nullable BlockPos origin) {
        Vec3 velocity = getDeltaMovement().scale(0.8);
        if (target != null) {
            Vec3 pull = target.subtract(position()).scale(0.05);
            if (pull.length() > 0.45) {
                pull = pull.normalize().scale(0.45);
            }
            velocity = velocity.lerp(pull, 0.2);
        }
        this.bank *= 0.8F;
        step(velocity, origin);
    }

    /**
     * Applying the leash before both storing and moving keeps the stored delta movement equal to
     * the step actually taken.
     */
    private void step(Vec3 velocity, @Nullable BlockPos origin) {
        if (origin != null) {
            velocity = GuardianLeash.constrain(position(), velocity, origin);
        }
        setDeltaMovement(velocity);
        move(MoverType.SELF, velocity);
    }

    /**
     * Pitch is the height difference between history samples 5 and 10 at 10 degrees per block, so
     * one block gives 10 degrees. Neck and head sit 5.5 and 6.5 blocks along that heading, with
     * the yaw offset against 60% of the bank. The body point sits 0.5 ahead on the flat facing.
     */
    private void updateParts() {
        float pitch = (float) (flightHistory.get(5).y() - flightHistory.get(10).y())
                * 10.0F * Mth.DEG_TO_RAD;
        float yaw = (getYRot() - this.bank * 0.6F) * Mth.DEG_TO_RAD;
        Vec3 heading = new Vec3(Mth.sin(yaw) * Mth.cos(pitch), Mth.sin(pitch), -Mth.cos(yaw) * Mth.cos(pitch));
        // Lift is -1 while hovering, which lowers the head; otherwise it is sample 5's height
        // minus sample 0's.
        float lift = phaseManager.current().hovering() ? -1.0F
                : (float) (flightHistory.get(5).y() - flightHistory.get(0).y());
        Vec3 pos = position();
        this.bodyPos = pos.add(forward().scale(0.5));
        this.neckPos = pos.add(heading.scale(5.5)).add(0.0, lift, 0.0);
        this.headPos = pos.add(heading.scale(6.5)).add(0.0, lift, 0.0);
    }

    /**
     * The box's bottom face is at centre.y rather than centred on it; for example, halfWidth 1.5
     * and height 2 gives a 3 by 2 by 3 box standing on the point.
     */
    private static AABB box(Vec3 centre, double halfWidth, double height) {
        return new AABB(centre.x - halfWidth, centre.y, centre.z - halfWidth,
                centre.x + halfWidth, centre.y + height, centre.z + halfWidth);
    }

    /**
     * Drops a removed crystal immediately and drops every crystal during death. Every 15 ticks it
     * rescans for the nearest crystal within 160 blocks (25600 is 160 squared), taken from the
     * fight's list or, without a fight, from a box inflated by 48.
     */
    private void updateLinkedCrystal(ServerLevel level) {
        if (this.linkedCrystal != null && (this.linkedCrystal.isRemoved() || isDeathSequence())) {
            this.linkedCrystal = null;
        }
        if (this.tickCount % 15 == 0 && !isDeathSequence()) {
            GuardianCrystal nearest = null;
            double best = 25600.0;
            for (GuardianCrystal crystal : fight != null ? fight.crystals()
                    : level.getEntitiesOfClass(GuardianCrystal.class, getBoundingBox().inflate(48.0))) {
                double distance = crystal.distanceToSqr(this);
                if (!crystal.isRemoved() && distance < best) {
                    best = distance;
                    nearest = crystal;
                }
            }
            this.linkedCrystal = nearest;
            entityData.set(DATA_CRYSTAL, nearest == null ? -1 : nearest.getId());
        } else if (this.linkedCrystal == null && entityData.get(DATA_CRYSTAL) != -1) {
            entityData.set(DATA_CRYSTAL, -1);
        }
    }

    /**
     * Only living entities are hit, and never withers of this mod, spectators or creative players.
     */
    private static boolean ignores(Entity entity) {
        return !(entity instanceof LivingEntity)
                || entity instanceof GuardianWither
                || (entity instanceof Player player && (player.isSpectator() || player.isCreative()));
    }

    /**
     * Ramming needs more than a quarter of full speed (0.75 blocks per tick). At 3 blocks per tick
     * the fraction is 1, giving push power 2.4 and 30 damage. hurtMarked makes the push reach the
     * client.
     */
    private void contact(ServerLevel level) {
        Vec3 velocity = getDeltaMovement();
        double speed = Math.min(1.0, velocity.length() / FULL_SPEED);
        if (speed > 0.25) {
            Vec3 shove = velocity.lengthSqr() < 1.0E-6 ? forward() : velocity.normalize();
            for (Entity entity : level.getEntities(this, box(bodyPos, 6.0, 4.0).move(0.0, -1.0, 0.0))) {
                if (ignores(entity)) {
                    continue;
                }
                double power = 0.8 + 1.6 * speed;
                entity.push(shove.x * power, 0.4, shove.z * power);
                entity.hurtMarked = true;
                entity.hurtServer(level, GuardianDamage.guardian(this), RAM_BASE + RAM_SPEED * (float) speed);
            }
        }
        // The 3 by 2 by 3 bite box around the head hits every eligible entity on every contact
        // tick, whatever the speed.
        for (Entity entity : level.getEntities(this, box(headPos, 1.5, 2.0).move(0.0, -0.5, 0.0))) {
            if (!ignores(entity)) {
                entity.hurtServer(level, GuardianDamage.guardian(this), BITE_DAMAGE);
            }
        }
    }

    /**
     * Scans head, neck and body boxes, skipping air and fire. Returns true if any solid block
     * remained, either because griefing is off or because the block is guardian-immune; aiStep
     * turns that into the slowed flag.
     */
    private boolean smash(ServerLevel level) {
        boolean griefing = level.getGameRules().get(GameRules.MOB_GRIEFING);
        boolean blocked = false;
        boolean broke = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (AABB area : new AABB[]{box(headPos, 0.75, 1.5), box(neckPos, 1.5, 3.0), box(bodyPos, 3.0, 3.0)}) {
            int x0 = Mth.floor(area.minX);
            int y0 = Mth.floor(area.minY);
            int z0 = Mth.floor(area.minZ);
            int x1 = Mth.floor(area.maxX);
            int y1 = Mth.floor(area.maxY);
            int z1 = Mth.floor(area.maxZ);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        pos.set(x, y, z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir() || state.is(Blocks.FIRE)) {
                            continue;
                        }
                        if (griefing && !isGuardianImmune(state)) {
                            broke |= level.removeBlock(pos, false);
                        } else {
                            blocked = true;
                        }
                    }
                }
            }
        }
        // The level event plays on roughly one in three ticks that removed at least one block.
        if (broke && random.nextInt(3) == 0) {
            level.levelEvent(2008, BlockPos.containing(bodyPos), 0);
        }
        return blocked;
    }

    /**
     * Immune blocks are the vanilla dragon-immune tag, end stone, end stone bricks, obsidian,
     * infused obsidian when that block is registered, and the chaos crystal.
     */
    public static boolean isGuardianImmune(BlockState state) {
        if (state.is(BlockTags.DRAGON_IMMUNE) || state.is(Blocks.END_STONE_BRICKS) || state.is(Blocks.OBSIDIAN) || state.is(Blocks.END_STONE)) {
            return true;
        }
        Supplier<Block> infused = DraconicNext.content().blocks.get("infused_obsidian");
        return infused != null && state.is(infused.get()) || state.is(GuardianContent.get().chaosCrystal.get());
    }

    /**
     * For an unloaded chunk (block coordinates shifted right by 4), this returns the arena Y
     * rather than loading the chunk; otherwise it uses the MOTION_BLOCKING heightmap.
     */
    public int groundAt(double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        if (!level().hasChunk(bx >> 4, bz >> 4)) {
            return arenaOrFallback().getY();
        }
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return hurtGuardian(level, source, damage, isWeakSpotHit(source));
    }

    /**
     * The weak spot is the union of the head and neck boxes, lowered 0.75. A living direct
     * attacker counts if its eye is inside or its 10-block look ray clips the box; other direct
     * entities count if their box, grown by 0.75, overlaps. No direct entity never counts.
     */
    private boolean isWeakSpotHit(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct == null) {
            return false;
        }
        AABB weak = box(headPos, 1.75, 2.5)
                .minmax(box(neckPos, 1.5, 2.5))
                .move(0.0, -0.75, 0.0);
        if (direct instanceof LivingEntity attacker) {
            Vec3 eye = attacker.getEyePosition();
            return weak.contains(eye) || weak.clip(eye, eye.add(attacker.getViewVector(1.0F).scale(10.0))).isPresent();
        }
        return weak.intersects(direct.getBoundingBox().inflate(0.75));
    }

    /**
     * Ignores hits during death and hits from itself or a wither. A player attacker is recorded
     * before the immunity check, so even blocked hits steer pickTarget. The phase hears about
     * every absorbed hit before the outcome is applied.
     */
    public boolean hurtGuardian(ServerLevel level, DamageSource source, float damage, boolean weakSpot) {
        if (isDeathSequence() || source.getEntity() == this || source.getEntity() instanceof GuardianWither) {
            return false;
        }
        if (source.getEntity() instanceof Player player) {
            this.lastAttacker = player.getUUID();
            this.lastAttackTime = level.getGameTime();
        }

        float shield = getShieldPower();
        if (isImmune()) {
            strikeSound(level, 0.6F);
            return false;
        }

        ShieldHit hit = controller().absorb(damage, shield, aliveCrystals(), totalCrystals(), weakSpot);
        if (shield > 0.0F) {
            strikeSound(level, hit.accepted() ? 1.0F : 0.6F);
        }
        phaseManager.current().onDamaged(source, hit);

        return switch (hit.outcome()) {
            case DEFLECTED -> false;
            case SHIELD -> {
                setShieldPower(hit.shield());
                yield true;
            }
            case HEALTH -> {
                // A lethal amount never reaches vanilla health; it starts the death sequence. The
                // spear hook fires only when the killer is both the source and the direct entity,
                // as in a melee blow.
                if (hit.healthDamage() >= getHealth()) {
                    LOGGER.info("Chaos guardian unravelling. Killed by {} / {}", source.getMsgId(), source.getEntity());
                    Player killer = resolveKiller(source);
                    if (killer != null && source.getEntity() == killer && source.getDirectEntity() == killer) {
                        DraconicSpearItem.guardianSlain(killer);
                    }
                    beginDeathSequence(killer);
                    yield true;
                }
                // Resetting invulnerableTime stops the vanilla damage cooldown from swallowing
                // hits that absorb has already accepted.
                this.invulnerableTime = 0;
                super.hurtServer(level, source, hit.healthDamage());
                yield true;
            }
            default -> false;
        };
    }

    private void strikeSound(ServerLevel level, float pitch) {
        if (strikeSoundCooldown > 0) {
            return;
        }
        strikeSoundCooldown = 4;
        GuardianSounds.play(level, getX(), getY(), getZ(), "guardian_shield_strike",
                12.0F, pitch + random.nextFloat() * 0.15F, 96.0);
    }

    /**
     * Applies the controller's shield backlash. The destroying player is marked for vendetta only
     * if they are a valid target within 96 blocks, and the controller is told whether a mark
     * happened.
     */
    public void onCrystalDestroyed(GuardianCrystal crystal, DamageSource source) {
        if (!(level() instanceof ServerLevel) || isDeathSequence()) {
            return;
        }
        setShieldPower(controller().backlash(getShieldPower(), totalCrystals()));
        Player player = source.getEntity() instanceof Player p ? p : null;
        boolean marked = player != null && isAgroTarget(player) && player.distanceTo(this) <= 96.0F;
        if (marked) {
            this.vendettaTarget = player.getUUID();
        }
        controller().crystalDestroyed(marked);
    }

    /**
     * Prefers the source entity, then the direct entity, then the last player recorded as hurting
     * the guardian.
     */
    @Nullable
    private Player resolveKiller(@Nullable DamageSource cause) {
        if (cause != null) {
            if (cause.getEntity() instanceof Player player) {
                return player;
            }
            if (cause.getDirectEntity() instanceof Player player) {
                return player;
            }
        }
        return getLastHurtByPlayer();
    }

    @Nullable
    public UUID killerId() {
        return killerId;
    }

    /**
     * Runs once, on the server only. It resets shield, death ticks and beam, and pins health at 1
     * so vanilla death never triggers while DYING plays. A killer is remembered for 100 ticks of
     * player-kill credit.
     */
    public void beginDeathSequence(@Nullable Player killer) {
        if (level().isClientSide() || isRemoved() || isDeathSequence()) {
            return;
        }
        if (killer != null) {
            this.killerId = killer.getUUID();
            setLastHurtByPlayer(killer, 100);
        }
        setShieldPower(0.0F);
        setDeathTicks(0);
        setHealth(1.0F);
        setBeam(null, null, 0.0F);
        phaseManager.set(GuardianPhase.DYING);
    }

    /**
     * Does nothing until the death ticks reach END_TICK. The fight is updated and processed before
     * removal, and allowRemoval lets the remove override pass.
     */
    public void completeDeathSequence(ServerLevel level) {
        if (isRemoved() || getDeathTicks() < GuardianTimeline.END_TICK) {
            return;
        }
        if (fight != null) {
            fight.guardianUpdate(this);
            fight.processGuardianDeath(this);
        }
        this.allowRemoval = true;
        remove(RemovalReason.KILLED);
    }

    /**
     * Does not call super.die; it records the killer and starts the custom death sequence instead.
     */
    @Override
    public void die(DamageSource source) {
        if (level().isClientSide()) {
            return;
        }
        Player killer = resolveKiller(source);
        if (killer != null) {
            this.killerId = killer.getUUID();
        }
        if (killer != null && source.getEntity() == killer && source.getDirectEntity() == killer) {
            DraconicSpearItem.guardianSlain(killer);
        }
        beginDeathSequence(killer);
        setHealth(1.0F);
    }

    @Override
    protected void tickDeath() {
        // Vanilla death is replaced by the guardian's own death sequence; health is held at 1 meanwhile.
        if (!level().isClientSide() && !isDeathSequence()) {
            // Covers a guardian that reached zero health without die() having started the
            // sequence.
            beginDeathSequence(getLastHurtByPlayer());
        }
        setHealth(1.0F);
    }

    /**
     * Before the sequence ends without allowRemoval, kill is ignored. A guardian that is not dying
     * is sent into the sequence with no killer, so only a finished sequence reaches super.kill.
     */
    @Override
    public void kill(ServerLevel level) {
        if (isDeathSequence() && getDeathTicks() < GuardianTimeline.END_TICK && !allowRemoval) {
            return;
        }
        if (!isDeathSequence()) {
            beginDeathSequence(null);
            return;
        }
        super.kill(level);
    }

    /**
     * Knockback is ignored in both forms; the guardian can only be moved by its own steering.
     */
    @Override
    public void knockback(double power, double x, double z, DamageSource source, float damage) {}

    public void knockback(double power, double x, double z, DamageSource source, float damage, boolean fromPlayer) {}

    /**
     * Sends explosion particles with a spread of 1.2 on each axis and zero speed.
     */
    public static void impactEffect(ServerLevel level, Vec3 pos, int count) {
        level.sendParticles(ParticleTypes.EXPLOSION, true, true, pos.x, pos.y, pos.z,
                count, 1.2, 1.2, 1.2, 0.0);
    }

    /**
     * Server-side only: writes the phase id so clients follow through onSyncedDataUpdated, and
     * notifies the fight.
     */
    public void onPhaseChanged(GuardianPhase phase) {
        if (level().isClientSide()) {
            return;
        }
        entityData.set(DATA_PHASE, phase.id());
        if (fight != null) {
            fight.guardianUpdate(this);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The null check covers calls that arrive before the constructor has assigned
        // phaseManager; the server never mirrors phases from synced data.
        if (phaseManager == null || !level().isClientSide()) {
            return;
        }
        if (DATA_PHASE.equals(accessor)) {
            phaseManager.set(GuardianPhase.byId(entityData.get(DATA_PHASE)));
        } else if (DATA_SYNC_COUNT.equals(accessor)) {
            int count = entityData.get(DATA_SYNC_COUNT);
            // Acts only after a baseline exists and the counter has actually changed, then unpacks
            // the function (top 8 bits) and value (low 24 bits).
            if (lastSyncCount >= 0 && count != lastSyncCount) {
                int value = entityData.get(DATA_SYNC_VALUE);
                phaseManager.current().handleSync(value >>> 24, value & 0xFFFFFF);
            }
            lastSyncCount = count;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("guardian_phase", phaseManager.currentType().name());
        output.storeNullable("arena_origin", BlockPos.CODEC, arenaOrigin());
        output.putFloat("shield_power", getShieldPower());
        output.putFloat("max_shield", maxShield());
        output.putInt("death_ticks", getDeathTicks());
        output.putInt("devourer_transform", getDevourerTransformTicks());
        output.storeNullable("killer", UUIDUtil.CODEC, killerId);
        // Memory comes from the live controller if it exists, else from memory still pending, else
        // from FRESH.
        GuardianMemory memory = controller != null ? controller.memory()
                : (pendingMemory != null ? pendingMemory : GuardianMemory.FRESH);
        output.putInt("memory_schema", memory.schema());
        output.putInt("milestones", memory.milestones());
        output.putFloat("fury", memory.fury());
        output.putInt("fight_size", memory.fightSize());
    }

    /**
     * Memory is sanitized and either restored now or parked for controller(). A fight found for
     * this UUID overrides the saved origin. Non-finite or negative shield values fall back to
     * config or 0, and they are written directly, so the fight is not notified here.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setDevourerTransformTicks(input.getIntOr("devourer_transform", 0));
        setDeathTicks(Math.max(0, input.getIntOr("death_ticks", 0)));
        this.setArenaOrigin(input.read("arena_origin", BlockPos.CODEC).orElse(null));
        this.killerId = input.read("killer", UUIDUtil.CODEC).orElse(null);
        GuardianMemory memory = new GuardianMemory(
                input.getIntOr("memory_schema", 1),
                input.getIntOr("milestones", 0),
                input.getFloatOr("fury", 0.0F),
                input.getIntOr("fight_size", 1)).sanitized();
        if (controller != null) {
            controller.restore(memory);
        } else {
            pendingMemory = memory;
        }
        if (level() instanceof ServerLevel server) {
            fight = GuardianFights.findForGuardian(server, getUUID());
            if (fight != null) {
                setArenaOrigin(fight.origin());
            }
        }
        float max = input.getFloatOr("max_shield", GuardianConfig.current().guardianShield());
        entityData.set(DATA_MAX_SHIELD,
                Float.isFinite(max) && max >= 0.0F ? max : (float) GuardianConfig.current().guardianShield());
        float shield = input.getFloatOr("shield_power", 0.0F);
        entityData.set(DATA_SHIELD, Float.isFinite(shield) ? Math.max(0.0F, shield) : 0.0F);
        // The older "dragon_phase" key is read when "guardian_phase" is missing. Every restored
        // phase except DYING resumes as CIRCLE.
        String phase = input.getStringOr("guardian_phase", input.getStringOr("dragon_phase", "CIRCLE"));
        GuardianPhase restored = GuardianPhase.byName(phase, GuardianPhase.CIRCLE);
        phaseManager.set(restored == GuardianPhase.DYING ? GuardianPhase.DYING : GuardianPhase.CIRCLE);
    }

    /**
     * Together with removeWhenFarAway and persistence, this keeps the guardian from ever
     * despawning.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {}

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ENDER_DRAGON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ENDER_DRAGON_HURT;
    }

    @Override
    protected float getSoundVolume() {
        return 5.0F;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 4096 * 256 is 1,048,576, so the guardian renders within 1024 blocks.
        return distance < 4096.0 * 256.0;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Only beneficial effects can apply, and then only if the normal rules also allow them.
        return effect.getEffect().value().isBeneficial() && super.canBeAffected(effect);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Blocks KILLED removal only while an unfinished death sequence runs without allowRemoval;
        // other removal reasons always pass.
        if (reason == RemovalReason.KILLED && !allowRemoval && isDeathSequence() && getDeathTicks() < GuardianTimeline.END_TICK) {
            return;
        }
        super.remove(reason);
    }
}

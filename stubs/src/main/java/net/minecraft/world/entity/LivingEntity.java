// Stand-in for Minecraft's LivingEntity (not served here): only what Draconic Next calls. Keeps health, absorption,
// attributes, effects and equipment; hurtServer takes damage from absorption then health (no armour maths), and at
// zero health the entity dies (die, then tickDeath removes it after 20 ticks). No AI or movement of its own.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class LivingEntity extends Entity implements ContainerUser {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private int arrowCount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot;
    public float xxa;
    public float zza;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private LivingEntity lastHurtByMob;
    private Entity lastHurtMob;
    private final InterpolationHandler interpolation = new InterpolationHandler(this);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public LivingEntity getLivingEntity() { return this; }

    public InterpolationHandler getInterpolation() { return interpolation; }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }

    /**
     * The amount only has a floor of zero here, whereas the real method also caps it at the
     * MAX_ABSORPTION attribute.
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public int getArrowCount() { return arrowCount; }

    public void setArrowCount(int count) { this.arrowCount = count; }

    public boolean attackable() { return true; }

    /** A living entity can be hit (by projectiles, the crosshair) while it is in the world. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    /** Whether this entity may target the other: one that is alive, not invulnerable and not a spectator. */
    public boolean canAttack(LivingEntity target) {
        // There is no difficulty rule here, unlike the real method, which refuses a player target
        // on peaceful.
        return target.isAlive() && !target.isInvulnerable() && !target.isSpectator();
    }

    // ---- damage and death ----
    /** Takes the damage from absorption, then health; invulnerability frames and totems as the mod relies on. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (amount <= 0.0F) return false;
        // Within a hit's frames, only what a bigger blow deals past that hit lands.
        boolean frames = invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL);
        if (frames && amount <= lastHurt) return false;
        float dealt = frames ? amount - lastHurt : amount;
        lastHurt = amount;
        if (!frames) invulnerableTime = 20;
        hurtTime = 10;
        Entity attacker = source.getEntity();
        if (attacker instanceof Player player) setLastHurtByPlayer(player, 100);
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        actuallyHurt(level, source, dealt);
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) {
            die(source);
        }
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float rest = amount - absorbed;
        if (rest > 0.0F) setHealth(getHealth() - rest);
    }

    /** True if something kept the entity alive (a totem); none here. */
    private boolean checkTotemDeathProtection(DamageSource source) {
        return false;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // This stub only marks the entity dead and drops experience, whereas the real die also
        // credits the killer, sends the death event to clients and sets the dying pose.
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
        }
    }

    /** Drops what the entity leaves behind on death: its experience reward as orbs when a player is credited for the
     *  kill (no loot tables here). */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (getLastHurtByPlayer() != null) ExperienceOrb.award(level, position(), getBaseExperienceReward(level));
    }

    /** The experience a kill by a player gives; none unless the kind of entity says so. */
    protected int getBaseExperienceReward(ServerLevel level) { return 0; }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        while (x * x + z * z < 1.0E-5) {
            x = (Math.random() - Math.random()) * 0.01;
            z = (Math.random() - Math.random()) * 0.01;
        }
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z);
    }

    public Player getLastHurtByPlayer() { return lastHurtByPlayerMemoryTime > 0 ? lastHurtByPlayer : null; }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; }

    public Entity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity entity) { this.lastHurtMob = entity; }

    /** Called after a piercing (spear) attack; a hook point only. */
    public void postPiercingAttack() {}

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected float getSoundVolume() { return 1.0F; }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            // The instance is stored as given, without the attribute modifiers or start hooks that
            // the real method applies when an effect is added or updated.
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    // ---- using items ----
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updateUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedItemHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) {
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            if (result != useItem) setItemInHand(usedItemHand, result);
            stopUsingItem();
        }
    }

    // ---- state ----
    public boolean isFallFlying() { return fallFlying; }

    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    public boolean isBaby() { return false; }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        updateUsingItem();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        tickEffects();
    }

    /** Per-tick behaviour of the entity itself; nothing here (no AI, gravity or travel). */
    public void aiStep() {}

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Attributes and active effects are not written here, unlike the real entity, so after a
        // reload they come back as defaults and none.
        output.putFloat("Health", getHealth());
        output.putFloat("AbsorptionAmount", getAbsorptionAmount());
        output.putShort("DeathTime", (short) deathTime);
        output.putShort("HurtTime", (short) hurtTime);
        output.putBoolean("FallFlying", fallFlying);
        for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (!entry.getValue().isEmpty()) output.store("equipment_" + entry.getKey().getName(), ItemStack.CODEC, entry.getValue());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setAbsorptionAmount(input.getFloatOr("AbsorptionAmount", 0.0F));
        this.health = input.getFloatOr("Health", getMaxHealth());
        this.deathTime = input.getShortOr("DeathTime", (short) 0);
        this.hurtTime = input.getShortOr("HurtTime", (short) 0);
        this.fallFlying = input.getBooleanOr("FallFlying", false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            input.read("equipment_" + slot.getName(), ItemStack.CODEC).ifPresent(stack -> equipment.put(slot, stack));
        }
    }
}

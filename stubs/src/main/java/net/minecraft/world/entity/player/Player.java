// Stand-in for Minecraft's Player (not served here): only what Draconic Next calls. Keeps the inventory (its hands
// and armour are the player's equipment), abilities, game mode, food, experience, item cooldowns, stats and menus;
// attacks an entity with the held item.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Its own tick only advances item cooldowns and the post-impulse grace countdown, and aiStep only
 * adds the inventory's item ticks. Neither runs hunger or sleeping as Minecraft's player does, and
 * the hands and armour are read and written through the inventory rather than an equipment store
 * of its own.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private GameType gameType = GameType.SURVIVAL;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private float foodExhaustion;
    private boolean ignoreFallDamageFromCurrentImpulse;
    private Vec3 currentImpulseImpactPos;
    private int postImpulseGraceTime;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.id() != null) setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() {
        return Component.literal(gameProfile == null ? "Player" : gameProfile.name());
    }

    @Override
    public String getScoreboardName() { return gameProfile == null ? super.getScoreboardName() : gameProfile.name(); }

    // ---- game mode and abilities ----
    public GameType gameMode() { return gameType; }

    /** Sets the game mode and the abilities that go with it. */
    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        this.gameType = type;
        type.updatePlayerAbilities(abilities);
        onUpdateAbilities();
        return true;
    }

    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public boolean hasInfiniteMaterials() { return isCreative(); }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() {}

    public boolean mayBuild() { return abilities.mayBuild; }

    /**
     * Ignores pos, side and stack, whereas Minecraft's version also lets a player who may not
     * build use a stack whose can-place-on rule matches the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction side, ItemStack stack) { return abilities.mayBuild; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    /**
     * Always true here, whereas Minecraft's version refuses when both players are on a team that
     * forbids friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    public boolean isLocalPlayer() { return false; }

    // ---- inventory and equipment ----
    public Inventory getInventory() { return inventory; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND, FEET, LEGS, CHEST, HEAD -> inventory.getEquipped(slot);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack == null ? ItemStack.EMPTY : stack);
            case OFFHAND, FEET, LEGS, CHEST, HEAD -> inventory.setEquipped(slot, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    /** Throws the stack out as an item entity (added to the level on the server side). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        if (throwRandomly) {
            float power = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * power, 0.2, Math.cos(angle) * power);
        } else {
            // Throws straight along the view with no random spread, whereas Minecraft's player
            // adds small random offsets to this forward throw.
            item.setDeltaMovement(getViewVector(1.0F).scale(0.3).add(0.0, 0.1, 0.0));
        }
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    public FoodData getFoodData() { return foodData; }

    /** Exhaustion from effort; kept as a running total (no hunger rules here). */
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodExhaustion += exhaustion;
    }

    public float getFoodExhaustion() { return foodExhaustion; }

    // ---- impulses (a launch that should not end in fall damage) ----
    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore, Vec3 impactPos) {
        this.ignoreFallDamageFromCurrentImpulse = ignore;
        this.currentImpulseImpactPos = ignore ? impactPos : null;
    }

    public boolean isIgnoringFallDamageFromCurrentImpulse() { return ignoreFallDamageFromCurrentImpulse; }

    public Vec3 currentImpulseImpactPos() { return currentImpulseImpactPos; }

    public void applyPostImpulseGraceTime(int ticks) { this.postImpulseGraceTime = Math.max(postImpulseGraceTime, ticks); }

    public int postImpulseGraceTime() { return postImpulseGraceTime; }

    public void stopFallFlying() { setFallFlying(false); }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    // ---- stats and experience ----
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /**
     * Adds nothing to the player's score, which Minecraft's version raises by the same points.
     */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float part = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + part / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /**
     * Plays no level-up sound, which Minecraft's version plays on reaching every fifth level.
     */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    // ---- menus and messages ----
    /** Opens the provider's menu; only a server player has menus opened (see ServerPlayer). */
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** A message above the hotbar; shown by a server player's client (see ServerPlayer). */
    public void sendOverlayMessage(Component message) {}

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    // ---- attacking, damage and ticking ----
    /** Attacks in the game's plainest order: the held item's damage (the player's own plus the stack's attack-damage
     *  modifiers) and its attack-damage bonus, the hit with the item's own damage source (else the player-attack one), then the item's
     *  hurt-enemy hooks; a piercing weapon's attack ends in postPiercingAttack. No charge, critical hits or knockback. */
    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel level) || !target.isAttackable()) return;
        ItemStack held = getMainHandItem();
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (ItemAttributeModifiers.Entry entry : held.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (entry.attribute().equals(Attributes.ATTACK_DAMAGE) && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE)
                damage += (float) entry.modifier().amount();
        }
        DamageSource source = held.getItem().getItemDamageSource(this);
        if (source == null) source = damageSources().playerAttack(this);
        damage += held.getItem().getAttackDamageBonus(target, damage, source);
        if (target.hurtServer(level, source, damage) && target instanceof LivingEntity living) {
            held.getItem().hurtEnemy(held, living, this);
            held.getItem().postHurtEnemy(held, living, this);
        }
        if (held.has(DataComponents.PIERCING_WEAPON)) postPiercingAttack();
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !source.is(DamageTypes.GENERIC_KILL);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (postImpulseGraceTime > 0) postImpulseGraceTime--;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.ValueOutputList list = output.childrenList("Inventory");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            ValueOutput child = list.addChild();
            child.putInt("Slot", slot);
            child.store("item", ItemStack.CODEC, stack);
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
        output.putInt("playerGameType", gameType.getId());
        output.putBoolean("flying", abilities.flying);
        output.putInt("foodLevel", foodData.getFoodLevel());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.clearContent();
        for (ValueInput child : input.childrenListOrEmpty("Inventory")) {
            int slot = child.getIntOr("Slot", -1);
            child.read("item", ItemStack.CODEC).ifPresent(stack -> {
                if (slot >= 0 && slot < inventory.getContainerSize()) inventory.setItem(slot, stack);
            });
        }
        inventory.setSelectedSlot(Math.clamp(input.getIntOr("SelectedItemSlot", 0), 0, Inventory.SELECTION_SIZE - 1));
        experienceLevel = input.getIntOr("XpLevel", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        totalExperience = input.getIntOr("XpTotal", 0);
        setGameMode(GameType.byId(input.getIntOr("playerGameType", 0)));
        abilities.flying = abilities.mayfly && input.getBooleanOr("flying", false);
        foodData.setFoodLevel(input.getIntOr("foodLevel", FoodData.MAX_FOOD));
    }
}

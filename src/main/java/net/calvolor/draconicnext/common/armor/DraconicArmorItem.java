package net.calvolor.draconicnext.common.armor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ToolField;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * The Wyvern and Draconic armor set. One item class is reused for all eight
 * pieces; the piece index drives both the worn-armor defense and the per-slot
 * abilities applied on each equipped tick.
 *
 * <h3>Equipping</h3>
 * Each tier resolves to its own {@link EquipmentAsset} ({@code wyvern} or
 * {@code draconic}), applied through the Equippable component.
 *
 * <h3>Energy</h3>
 * Each piece stores its own energy through {@link EquipmentEnergy}; the shield
 * state is kept in a separate data component.
 */
public final class DraconicArmorItem extends Item implements EnergyItem, ConfigurableItem, UpgradableItem {

    /**
     * Indexed by piece: 0 boots, 1 legs, 2 chest, 3 helm. TYPES and PIECE_NAMES use the same
     * order, and a piece outside 0..3 makes slot() and properties() throw.
     */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    /** Vanilla armor type matching {@link #SLOTS} — drives defense. */
    private static final ArmorType[] TYPES = {ArmorType.BOOTS, ArmorType.LEGGINGS, ArmorType.CHESTPLATE, ArmorType.HELMET};
    /** Name suffixes for the four pieces. */
    public static final String[] PIECE_NAMES = {"boots", "legs", "chest", "helm"};
    /** FE drained per food item eaten by the helmet's auto-feed. */
    private static final long FEED_COST = 500L;
    /** FE drained per harmful effect purged from the effect list. */
    private static final long PURGE_COST = 5_000L;

    private final int tier;
    private final int piece;

    public DraconicArmorItem(Properties properties, int tier, int piece) {
        super(properties);
        this.tier = tier;
        this.piece = piece;
    }

    public int tier() {
        return tier;
    }

    public int piece() {
        return piece;
    }

    public EquipmentSlot slot() {
        return SLOTS[piece];
    }

    static ArmorRules rules() {
        return DraconicNext.core().armorRules();
    }

    private ArmorSettings.Tier settings() {
        return ArmorSettings.get().tier(tier);
    }

    // ---- equipment -------------------------------------------------------

    /** Equipment asset of a tier: {@code draconic} for tier 1 and up, otherwise {@code wyvern}. */
    public static ResourceKey<EquipmentAsset> asset(int tier) {
        // Any tier below 1, including negatives, falls back to the wyvern asset.
        return ResourceKey.create(EquipmentAssets.ROOT_ID, DraconicNext.id(tier >= 1 ? "draconic" : "wyvern"));
    }

    /** The {@link Equippable} component for a piece. Shared with
     *  {@link #inventoryTick} so worn-state repairs restore the exact same value. */
    static Equippable equippable(int tier, int piece) {
        return Equippable.builder(SLOTS[piece])
                .setEquipSound(SoundEvents.ARMOR_EQUIP_NETHERITE)
                .setDamageOnHurt(false)
                .setAsset(asset(tier))
                .build();
    }

    /**
     * Item properties with the armor defense table, toughness and knockback
     * resistance. The Draconic helmet additionally grants water-mining speed
     * through its attribute modifiers; the Equippable component makes it worn.
     */
    public static Item.Properties properties(Properties properties, int tier, int piece) {
        boolean draconic = tier >= 1;
        Map<ArmorType, Integer> defense = draconic
                ? Map.of(ArmorType.BOOTS, 4, ArmorType.LEGGINGS, 7, ArmorType.CHESTPLATE, 9, ArmorType.HELMET, 4)
                : Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8, ArmorType.HELMET, 3);
        // Draconic against Wyvern: enchantment value 22 vs 18, toughness 5.0 vs 3.5, knockback
        // resistance 0.15 vs 0.1.
        ArmorMaterial material = new ArmorMaterial(
                -1, defense, draconic ? 22 : 18, SoundEvents.ARMOR_EQUIP_NETHERITE,
                draconic ? 5.0F : 3.5F, draconic ? 0.15F : 0.1F,
                ItemTags.REPAIRS_NETHERITE_ARMOR, asset(tier));
        // Armor, toughness and knockback modifiers for this piece's slot only.
        ItemAttributeModifiers attributes = material.createAttributes(TYPES[piece]);
        if (draconic && piece == 3) {
            // 4.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by 5. For example, the
            // vanilla base of 0.2 becomes 1.0.
            attributes = attributes.withModifierAdded(Attributes.SUBMERGED_MINING_SPEED,
                    new AttributeModifier(DraconicNext.id("draconic_helm_aqua_affinity"), 4.0D,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.HEAD);
        }
        return properties.stacksTo(1).fireResistant()
                .attributes(attributes)
                .enchantable(material.enchantmentValue())
                .component(DataComponents.EQUIPPABLE, equippable(tier, piece));
    }

    // ---- energy ----------------------------------------------------------

    /** Capacity from the tier's base and the RF capacity upgrade level. */
    public long capacity(ItemStack stack) {
        return rules().energyCapacity(settings().capacity(),
                UpgradableItem.level(stack, ToolUpgrade.RF_CAPACITY));
    }

    /** Receive-only limits: the tier's receive rate, no extraction. */
    public EnergyLimits limits(ItemStack stack) {
        // Extraction is 0, so the stored energy can only be spent internally through pay().
        return new EnergyLimits(capacity(stack), settings().receive(), 0L);
    }

    public long stored(ItemStack stack) {
        return EquipmentEnergy.stored(stack, capacity(stack));
    }

    /** Consumes FE if — and only if — the full amount is stored. */
    public boolean pay(ItemStack stack, long amount) {
        // All-or-nothing: nothing is drained on a shortfall. A zero amount always succeeds.
        if (stored(stack) < amount) {
            return false;
        }
        EquipmentEnergy.drain(stack, capacity(stack), amount);
        return true;
    }

    @Override
    public EnergyStore detachedEnergy(ItemStack stack) {
        return EquipmentEnergy.detached(stack, limits(stack));
    }

    @Override
    public EnergyStore energy(ItemStack stack) {
        return EquipmentEnergy.live(stack, this::limits);
    }

    // ---- shield ----------------------------------------------------------

    public static ShieldData shield(ItemStack stack) {
        // A stack without the component reads as ShieldData.EMPTY.
        return stack.getOrDefault(ArmorContent.get().shield.get(), ShieldData.EMPTY);
    }

    public static void setShield(ItemStack stack, ShieldData data) {
        stack.set(ArmorContent.get().shield.get(), data);
    }

    /** Shield capacity (points) from the tier base, the piece and the ShieldCapacity upgrade. */
    public float shieldCapacity(ItemStack stack) {
        return rules().pieceShieldCapacity((float) settings().shieldBase(), piece,
                UpgradableItem.level(stack, ToolUpgrade.SHIELD_CAPACITY));
    }

    /** Shield recovery rate from the tier setting and the ShieldRecovery upgrade. */
    public float recoveryRate(ItemStack stack) {
        return rules().recoveryRate(settings().shieldRecovery(),
                UpgradableItem.level(stack, ToolUpgrade.SHIELD_RECOVERY));
    }

    public long energyPerPoint() {
        return settings().shieldPointCost();
    }

    // ---- per-piece tunables ----------------------------------------------

    /** Fire protection of this tier and piece. */
    public float fireProtection() {
        return rules().fireProtection(tier, piece);
    }

    /** With sprintBoost on, the full percentage applies only while sprinting; otherwise a fifth of it. */
    private static float boost(ItemStack stack, Player player, int percent) {
        // For example, 50% with sprintBoost on while walking gives 10.0. With sprintBoost off, or
        // while sprinting, the full 50 applies.
        return ConfigurableItem.flag(stack, "sprintBoost") && !player.isSprinting() ? percent / 5.0F : percent;
    }

    /** Leggings move-speed %, scaled by the sprintBoost rule. */
    public float speedPercent(ItemStack stack, Player player) {
        return piece == 1 ? boost(stack, player, ConfigurableItem.integer(stack, "armorSpeedModifier")) : 0.0F;
    }

    /** Boots jump %, scaled by the sprintBoost rule. */
    public float jumpPercent(ItemStack stack, Player player) {
        return piece == 0 ? boost(stack, player, ConfigurableItem.integer(stack, "armorJumpModifier")) : 0.0F;
    }

    /** Draconic boots only: auto step-up. */
    public boolean step(ItemStack stack) {
        return tier >= 1 && piece == 0 && ConfigurableItem.flag(stack, "armorHillStep");
    }

    /** Flight is granted by the Draconic chestplate only. */
    public boolean grantsFlight() {
        return tier >= 1 && piece == 2;
    }

    /** Flight %, capped at the configured flight speed limit. */
    public float flightPercent(ItemStack stack, Player player) {
        // The configured value is capped at the flight limit before the sprint scaling, so the
        // scaled result never exceeds the cap.
        return grantsFlight()
                ? boost(stack, player, Math.min(ConfigurableItem.integer(stack, "armorFSpeedModifier"),
                        rules().maxFlightPercent(ArmorSettings.get().flightSpeedLimit()))) : 0.0F;
    }

    @Override
    public List<ToolField> fields(ItemStack stack) {
        List<ToolField> fields = new ArrayList<>();
        if (tier >= 1 && piece == 3) {
            // NV / Lock / AutoFeed exist on the Draconic helmet only.
            fields.add(ToolField.bool("armorNV", false));
            fields.add(ToolField.bool("armorNVLock", false));
            fields.add(ToolField.bool("armorAutoFeed", false));
        }
        if (grantsFlight()) {
            fields.add(ToolField.integer("armorFSpeedModifier", 0,
                    rules().maxFlightPercent(ArmorSettings.get().flightSpeedLimit()), 0));
            fields.add(ToolField.bool("armorInertiaCancel", false));
            fields.add(ToolField.bool("armorFlightLock", false));
        }
        if (piece == 1) {
            fields.add(ToolField.integer("armorSpeedModifier", 0,
                    rules().maxSpeedPercent(tier, UpgradableItem.level(stack, ToolUpgrade.MOVE_SPEED)), 0));
            fields.add(ToolField.bool("armorSpeedFOVWarp", false));
        }
        if (piece == 0) {
            fields.add(ToolField.integer("armorJumpModifier", 0,
                    rules().maxJumpPercent(tier, UpgradableItem.level(stack, ToolUpgrade.JUMP_BOOST)), 0));
            if (tier >= 1) {
                fields.add(ToolField.bool("armorHillStep", true));
            }
        }
        // Only pieces whose percentages pass through boost() get the sprintBoost toggle: boots,
        // leggings and the Draconic chestplate.
        if (piece < 2 || grantsFlight()) {
            fields.add(ToolField.bool("sprintBoost", false));
        }
        if (tier >= 1) {
            fields.add(ToolField.bool("hideArmor", false));
        }
        return fields;
    }

    @Override
    public Set<ToolUpgrade> validUpgrades(ItemStack stack) {
        // EnumSet.of returns a new mutable set on each call, so the slot-specific upgrades can be
        // added to it.
        Set<ToolUpgrade> upgrades = EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.SHIELD_CAPACITY,
                ToolUpgrade.SHIELD_RECOVERY);
        if (piece == 0) {
            upgrades.add(ToolUpgrade.JUMP_BOOST);
        }
        if (piece == 1) {
            upgrades.add(ToolUpgrade.MOVE_SPEED);
        }
        return upgrades;
    }

    @Override
    public int maxUpgradeLevel(ItemStack stack, ToolUpgrade upgrade) {
        // Upgrades that are not valid for this piece report 0. Otherwise the cap is the lower of
        // the upgrade's own maximum and the tier's maximum.
        return validUpgrades(stack).contains(upgrade)
                ? Math.min(upgrade.maxLevel(), DraconicNext.core().toolRules().maxUpgradeLevel(tier)) : 0;
    }

    @Override
    public int upgradeBudget(ItemStack stack) {
        return DraconicNext.core().toolRules().upgradeBudget(tier);
    }

    // ---- behaviour -------------------------------------------------------

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Acts only while worn in this piece's own slot and by a player. Carrying the item
        // elsewhere in the inventory does nothing.
        if (slot != slot() || !(entity instanceof Player player)) {
            return;
        }
        // Restore the Equippable component if it is missing or differs from the expected one.
        Equippable wanted = equippable(tier, piece);
        // The expected component is rebuilt every tick but written only when it differs, so an
        // unchanged stack is not rewritten each tick.
        if (!wanted.equals(stack.get(DataComponents.EQUIPPABLE))) {
            stack.set(DataComponents.EQUIPPABLE, wanted);
        }
        if (tier >= 1 && piece == 3) {
            helmetTick(stack, level, player);
        }
    }

    private void helmetTick(ItemStack stack, ServerLevel level, Player player) {
        boolean lock = ConfigurableItem.flag(stack, "armorNVLock");
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        // Without the lock, night vision is applied only when the light level at eye height is 7
        // or lower.
        if (ConfigurableItem.flag(stack, "armorNV") && (lock || level.getMaxLocalRawBrightness(eyes) <= 7)) {
            MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
            // Night vision is topped up to 260 ticks once it falls below 220, so it is re-applied
            // about every 40 ticks instead of every tick. An infinite night vision from another
            // source is never replaced.
            if (current == null || (!current.isInfiniteDuration() && current.getDuration() < 220)) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, false, false));
            }
        }
        // Runs every 100 ticks and needs FEED_COST stored up front, so at most one food is eaten
        // per 5 seconds.
        if (player.tickCount % 100 == 0 && ConfigurableItem.flag(stack, "armorAutoFeed")
                && stored(stack) >= FEED_COST) {
            autoFeed(stack, level, player);
        }
        // Runs once per second. Fire is cleared only while PURGE_COST is stored, and clearing it
        // costs nothing.
        if (player.tickCount % 20 == 0 && stored(stack) >= PURGE_COST) {
            if (player.isOnFire()) {
                player.clearFire();
            }
            // one harmful, non-infinite effect per second; shortest duration goes first
            player.getActiveEffects().stream()
                    .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                            && !effect.isInfiniteDuration())
                    .min(Comparator.comparingInt(MobEffectInstance::getDuration))
                    .ifPresent(effect -> {
                        // Energy is charged only when an effect was actually removed. Infinite
                        // effects are never purged.
                        player.removeEffect(effect.getEffect());
                        pay(stack, PURGE_COST);
                    });
        }
    }

    /**
     * Eats the first inventory food whose nutrition fits into the player's
     * remaining hunger, puts back any remainder and charges the helmet.
     */
    private void autoFeed(ItemStack helm, ServerLevel level, Player player) {
        FoodData food = player.getFoodData();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack candidate = inventory.getItem(i);
            FoodProperties properties = candidate.get(DataComponents.FOOD);
            // Skips food that would overfill the 20-point hunger bar. At food level 14, a
            // 6-nutrition item is eaten and a 7-nutrition item is skipped. Foods with zero
            // nutrition are also skipped.
            if (candidate.isEmpty() || properties == null || properties.nutrition() <= 0
                    || properties.nutrition() + food.getFoodLevel() > 20) {
                continue;
            }
            // finishUsingItem may shrink the stack in place or return a different stack, such as a
            // container. The slot is replaced only in the second case.
            ItemStack remainder = candidate.finishUsingItem(level, player);
            if (remainder != candidate) {
                inventory.setItem(i, remainder);
            }
            pay(helm, FEED_COST);
            // Pitch is random between 0.8 and 1.0.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.4F,
                    level.getRandom().nextFloat() * 0.2F + 0.8F);
            // At most one food is eaten per call, taken from the lowest matching slot index.
            return;
        }
    }

    // ---- bar / tooltip ---------------------------------------------------

    public boolean isBarVisible(ItemStack stack) {
        return EquipmentEnergy.barVisible(stack, capacity(stack));
    }

    public int getBarWidth(ItemStack stack) {
        return EquipmentEnergy.barWidth(stack, capacity(stack));
    }

    public int getBarColor(ItemStack stack) {
        return EquipmentEnergy.barColor(stack, capacity(stack));
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(EquipmentEnergy.tooltip(stack, capacity(stack)));
        ShieldData shield = shield(stack);
        tooltip.accept(Component.translatable("gui.de.ShieldCapacity.txt")
                .append(String.format(": %.1f / %.1f", Math.min(shield.points(), shieldCapacity(stack)),
                        shieldCapacity(stack)))
                .withStyle(ChatFormatting.DARK_AQUA));
        ToolTooltips.upgrades(stack, List.copyOf(validUpgrades(stack)), upgradeBudget(stack), tooltip);
    }
}

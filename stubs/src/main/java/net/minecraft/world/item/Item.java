// Stand-in for Minecraft's Item (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    /** Block to its item, filled by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** The properties this item was made with (stack size, durability, default components, ...). */
    public Properties properties() {
        return properties;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Default components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponents() {
        return properties.components;
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    public int defaultMaxDamage() {
        return properties.maxDamage;
    }

    public Rarity rarity() {
        return properties.rarity;
    }

    public boolean fireResistant() {
        return properties.fireResistant;
    }

    public ResourceKey<Item> key() {
        return properties.id;
    }

    public String getDescriptionId() {
        if (properties.descriptionId != null) return properties.descriptionId;
        // An item made without an id is accepted and named item.unregistered here, unlike
        // Minecraft, whose Item constructor throws when the id is not set.
        if (properties.id == null) return "item.unregistered";
        Identifier id = properties.id.identifier();
        return (properties.blockDescriptionPrefix ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** What stays behind when this item is used up as an ingredient or fuel (a bucket for a lava bucket). */
    public ItemStack getCraftingRemainder() {
        return properties.craftRemainder == null ? ItemStack.EMPTY : new ItemStack(properties.craftRemainder);
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        return stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        return false;
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Always 0 in this stub, unlike Minecraft, which takes the duration from a consumable
        // component on the stack.
        return 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public void onCraftedBy(ItemStack stack, Player player) {
    }

    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        return 0.0F;
    }

    public DamageSource getItemDamageSource(LivingEntity attacker) {
        return null;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Always false with no damage taken in this stub, unlike Minecraft, which wears down an
        // item with a tool component when it breaks a block and returns true.
        return false;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Always 1.0 in this stub, unlike Minecraft, which asks the stack's tool component for a
        // mining speed.
        return 1.0F;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Always false in this stub, unlike Minecraft, which is true when the stack's tool
        // component marks the block as correct for drops.
        return false;
    }

    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity miner) {
        return true;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        return max <= 0 ? 13 : Math.round(13.0F - stack.getDamageValue() * 13.0F / max);
    }

    public int getBarColor(ItemStack stack) {
        // A fixed green in this stub, unlike Minecraft, which shades from green to red as the
        // stack's damage grows.
        return 0xFF00FF00;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /** What the player looks at, up to their block reach. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, fluid, player));
    }

    @Override
    public String toString() {
        return properties.id == null ? "Item" : properties.id.identifier().toString();
    }

    /** What the mod sets on a new item; Item reads it back. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        final Map<DataComponentType<?>, ResourceKey<?>> delayedHolders = new LinkedHashMap<>();
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ResourceKey<Item> id;
        String descriptionId;
        boolean blockDescriptionPrefix;
        Item repairItem;
        Item craftRemainder;
        ResourceKey<?> jukeboxSong;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties repairable(Item item) {
            this.repairItem = item;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftRemainder = item;
            return this;
        }

        public Properties jukeboxPlayable(ResourceKey<?> song) {
            this.jukeboxSong = song;
            return this;
        }

        public Properties enchantable(int value) {
            return component(DataComponents.ENCHANTABLE, new Enchantable(value));
        }

        public Properties attributes(ItemAttributeModifiers attributes) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, attributes);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** A component whose holder is only resolved once registries exist: the key is kept. */
        public <T> Properties delayedHolderComponent(DataComponentType<?> type, ResourceKey<T> key) {
            delayedHolders.put(type, key);
            return this;
        }

        public int maxStackSize() {
            return maxStackSize;
        }

        public int maxDamage() {
            return maxDamage;
        }

        public Rarity rarity() {
            return rarity;
        }

        public boolean isFireResistant() {
            return fireResistant;
        }

        public ResourceKey<Item> id() {
            return id;
        }

        public Item repairItem() {
            return repairItem;
        }

        public ResourceKey<?> jukeboxSong() {
            return jukeboxSong;
        }

        public Map<DataComponentType<?>, Object> components() {
            return components;
        }

        public Map<DataComponentType<?>, ResourceKey<?>> delayedHolders() {
            return delayedHolders;
        }
    }

    /** Where a tooltip is built; the level may be absent. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        Level level();

        static TooltipContext of(Level level) {
            return () -> level;
        }
    }
}

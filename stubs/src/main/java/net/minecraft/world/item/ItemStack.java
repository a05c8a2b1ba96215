// Stand-in for Minecraft's ItemStack (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item, a count, a damage value and a map of data components (starting from the item's defaults). */
public final class ItemStack implements ItemInstance {
    // Built on Items.AIR, so that loading ItemStack registers the vanilla items and their ids resolve.
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0, new LinkedHashMap<>());

    /** Saves id, count, damage and the component changes against the item's defaults ("!type" marks a removed one). */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue),
            Patch.CODEC.optionalFieldOf("components", Patch.EMPTY).forGetter(ItemStack::patch)
    ).apply(instance, (item, count, damage, patch) -> {
        // This codec takes air and any count and keeps damage as its own field, unlike Minecraft,
        // which rejects air, limits count to 1 to 99 and saves damage as a component.
        ItemStack stack = new ItemStack(item, count);
        stack.setDamageValue(damage);
        patch.applyTo(stack.components);
        return stack;
    }));

    /** Sends count, item (numeric registry id), damage and the changed components that have a stream codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                buffer.writeVarInt(stack.getCount());
                if (stack.isEmpty()) return;
                buffer.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
                buffer.writeVarInt(stack.getDamageValue());
                Patch.write(buffer, stack.patch());
            },
            buffer -> {
                int count = buffer.readVarInt();
                if (count <= 0) return EMPTY;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(buffer.readVarInt()), count);
                stack.setDamageValue(buffer.readVarInt());
                Patch.read(buffer).applyTo(stack.components);
                return stack;
            });

    /**
     * The same codec as the optional one here, so an empty stack passes, unlike Minecraft, whose
     * STREAM_CODEC throws on an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count,
                item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.asItem().defaultComponents()));
    }

    public ItemStack(Holder<Item> item) {
        this(item.value());
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    // ---- item and count ----

    @Override
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getUseDuration(LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    @Override
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count, new LinkedHashMap<>(components));
        copy.damage = damage;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /** Shrinks unless the entity has infinite materials. */
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    public int getMaxStackSize() {
        // Read from the item's properties here, unlike Minecraft, which reads the stack's max
        // stack size component, so setting that component changes nothing.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // Any damageable stack is unstackable here, unlike Minecraft, where only a damaged one is.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isItemEnabled(FeatureFlagSet flags) {
        // Always true in this stub, unlike Minecraft, which checks the item against the enabled
        // feature flags.
        return true;
    }

    // ---- damage ----

    public int getMaxDamage() {
        // Read from the item's properties here, unlike Minecraft, where max damage is a component
        // of the stack; damage too is a field here, not a component.
        return isEmpty() ? 0 : item.defaultMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.clamp(damage, 0, Math.max(0, getMaxDamage()));
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    /** Adds damage; the stack breaks (shrinks by one) when the damage reaches the maximum. Creative players take none. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        // The amount is applied in full whatever the level, unlike Minecraft, which damages only
        // on the server and reduces the amount by Unbreaking first.
        if (!isDamageableItem() || (entity instanceof Player player && player.hasInfiniteMaterials())) return;
        int next = damage + amount;
        if (next >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        } else {
            damage = Math.max(0, next);
        }
    }

    // ---- components ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @Override
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** The components this stack carries (the item's defaults included), read-only and live. */
    public DataComponentMap getComponents() {
        return new DataComponentMap.Simple(Collections.unmodifiableMap(components));
    }

    /** Sets every component of the map on this stack. */
    public void applyComponents(DataComponentMap map) {
        if (this == EMPTY) return;
        for (DataComponentType<?> type : map.keySet()) components.put(type, map.get(type));
    }

    /** What differs from the item's default components. */
    private Patch patch() {
        if (isEmpty()) return Patch.EMPTY;
        Map<DataComponentType<?>, Object> defaults = item.defaultComponents();
        Map<DataComponentType<?>, Object> changed = new LinkedHashMap<>();
        components.forEach((type, value) -> {
            if (!value.equals(defaults.get(type))) changed.put(type, value);
        });
        Set<DataComponentType<?>> removed = new LinkedHashSet<>(defaults.keySet());
        removed.removeAll(components.keySet());
        return changed.isEmpty() && removed.isEmpty() ? Patch.EMPTY : new Patch(changed, removed);
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public boolean hasFoil() {
        Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return override != null ? override : !isEmpty() && item.isFoil(this);
    }

    public Rarity getRarity() {
        // Taken from the item only here, unlike Minecraft, which reads the rarity component and
        // shows an enchanted common or uncommon stack as rare and a rare one as epic.
        return isEmpty() ? Rarity.COMMON : item.rarity();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    // ---- use ----

    public ItemStack finishUsingItem(Level level, LivingEntity user) {
        return getItem().finishUsingItem(this, level, user);
    }

    public void inventoryTick(ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!isEmpty()) item.inventoryTick(this, level, entity, slot);
    }

    // ---- comparisons ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** Component changes against an item's defaults: values set and default types removed. */
    private record Patch(Map<DataComponentType<?>, Object> set, Set<DataComponentType<?>> removed) {
        static final Patch EMPTY = new Patch(Map.of(), Set.of());

        void applyTo(Map<DataComponentType<?>, Object> components) {
            components.putAll(set);
            removed.forEach(components::remove);
        }

        static final Codec<Patch> CODEC = new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(Patch patch, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : patch.set.entrySet()) {
                    Codec<Object> codec = (Codec<Object>) entry.getKey().codec();
                    Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                    if (codec == null || id == null) continue; // transient or unregistered: not saved
                    DataResult<T> value = codec.encodeStart(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().orElseThrow().message());
                    out.put(id.toString(), value.getOrThrow());
                }
                for (DataComponentType<?> type : patch.removed) {
                    Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                    if (id != null) out.put("!" + id, ops.emptyMap());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Pair<Patch, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> entries = ops.getMap(input);
                if (entries.isError()) return DataResult.error(() -> "Not a component map: " + input);
                Map<DataComponentType<?>, Object> set = new LinkedHashMap<>();
                Set<DataComponentType<?>> removed = new LinkedHashSet<>();
                for (Map.Entry<String, T> entry : entries.getOrThrow().entrySet()) {
                    boolean remove = entry.getKey().startsWith("!");
                    String name = remove ? entry.getKey().substring(1) : entry.getKey();
                    Identifier id = Identifier.tryParse(name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) return DataResult.error(() -> "Unknown component " + name);
                    if (remove) {
                        removed.add(type);
                        continue;
                    }
                    if (type.codec() == null) return DataResult.error(() -> "Component " + name + " is not persistent");
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> "Component " + name + ": " + value.error().orElseThrow().message());
                    set.put(type, value.getOrThrow());
                }
                return DataResult.success(Pair.of(new Patch(set, removed), ops.empty()));
            }
        };

        @SuppressWarnings("unchecked")
        static void write(RegistryFriendlyByteBuf buffer, Patch patch) {
            Map<DataComponentType<?>, Object> sent = new LinkedHashMap<>();
            patch.set.forEach((type, value) -> {
                if (type.streamCodec() != null) sent.put(type, value);
            });
            buffer.writeVarInt(sent.size());
            sent.forEach((type, value) -> {
                buffer.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
                ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(buffer, value);
            });
            buffer.writeVarInt(patch.removed.size());
            patch.removed.forEach(type -> buffer.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type)));
        }

        static Patch read(RegistryFriendlyByteBuf buffer) {
            Map<DataComponentType<?>, Object> set = new LinkedHashMap<>();
            int setCount = buffer.readVarInt();
            for (int i = 0; i < setCount; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buffer.readVarInt());
                set.put(type, type.streamCodec().decode(buffer));
            }
            Set<DataComponentType<?>> removed = new LinkedHashSet<>();
            int removedCount = buffer.readVarInt();
            for (int i = 0; i < removedCount; i++) removed.add(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buffer.readVarInt()));
            return new Patch(set, removed);
        }
    }
}

// Stand-in for Minecraft's DataComponents (not served here): only what Draconic Next calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

import java.util.function.UnaryOperator;

// The vanilla component types the mod names, registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
// Those with a plain value are persistent; the others are kept in memory only (transient) here.
public final class DataComponents {
    /**
     * A builder left as is gets no codec, so custom names, enchantments, equippables and the rest
     * are not saved here, unlike Minecraft, which gives them persistent codecs.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b);
    /**
     * Codec.INT lets a negative repair cost through, where Minecraft's codec for this type takes
     * only non-negative ints; no call here sets a network codec either, though Minecraft syncs
     * such components to clients.
     */
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", b -> b.persistent(Codec.BOOL));
    public static final DataComponentType<Float> MINIMUM_ATTACK_CHARGE = register("minimum_attack_charge", b -> b.persistent(Codec.FLOAT));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", b -> b);
    public static final DataComponentType<Enchantable> ENCHANTABLE = register("enchantable", b -> b);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", b -> b);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", b -> b);
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b);
    public static final DataComponentType<UseEffects> USE_EFFECTS = register("use_effects", b -> b);
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION = register("swing_animation", b -> b);
    public static final DataComponentType<AttackRange> ATTACK_RANGE = register("attack_range", b -> b);
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = register("piercing_weapon", b -> b);
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon", b -> b);
    public static final DataComponentType<Holder<DamageType>> DAMAGE_TYPE = register("damage_type", b -> b);
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b);

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                setup.apply(DataComponentType.builder()).build());
    }
}

// Stand-in for Minecraft's Enchantment (not served here): only what Draconic Next calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** An enchantment's name, maximum level and anvil cost; its effects are not modelled. */
public final class Enchantment {
    // A data pack's enchantment/*.json: description ({"translate": key}), max_level, anvil_cost (the rest is not modelled).
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("translate").codec().<Component>xmap(Component::translatable, c -> ((MutableComponent) c).getKey())
                    .fieldOf("description").forGetter(Enchantment::description),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel),
            Codec.INT.fieldOf("anvil_cost").forGetter(Enchantment::getAnvilCost)
    ).apply(i, Enchantment::new));

    private final Component description;
    private final int maxLevel;
    private final int anvilCost;

    public Enchantment(Component description, int maxLevel, int anvilCost) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.anvilCost = anvilCost;
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    /** The name with the level appended (e.g. "Sharpness 3"), unless the enchantment has a single level. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        var name = Component.literal("").append(enchantment.value().description());
        if (level != 1 || enchantment.value().getMaxLevel() != 1) name.append(" ").append(Component.translatable("enchantment.level." + level));
        return name;
    }
}

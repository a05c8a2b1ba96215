// Stand-in for Minecraft's RangeSelectItemModelProperty (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.item.properties.numeric;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A number read from an item stack that picks one of several item models. */
public interface RangeSelectItemModelProperty {
    float get(ItemStack stack, ClientLevel level, LivingEntity owner, int seed);

    MapCodec<? extends RangeSelectItemModelProperty> type();
}

package net.calvolor.draconicnext.common.mixin.client;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static id mapper of the range-select item model properties, so the Fabric client can
 * add the mod's numeric item properties to it.
 */
@Mixin(RangeSelectItemModelProperties.class)
public interface RangeSelectItemModelPropertiesAccessor {
    @Accessor("ID_MAPPER")
    static Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> draconicnext$idMapper() {
        throw new AssertionError("RangeSelectItemModelPropertiesAccessor was not applied");
    }
}

// Stand-in for Minecraft's RangeSelectItemModelProperties (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.item.properties.numeric;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** The range-select item model properties by id (their codecs). */
public final class RangeSelectItemModelProperties {
    private static final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> ID_MAPPER =
            new ConcurrentHashMap<>();

    private RangeSelectItemModelProperties() {
    }

    public static MapCodec<? extends RangeSelectItemModelProperty> get(Identifier id) {
        return ID_MAPPER.get(id);
    }
}

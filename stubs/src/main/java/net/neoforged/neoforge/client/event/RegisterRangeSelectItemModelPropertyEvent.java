// Stand-in for NeoForge's RegisterRangeSelectItemModelPropertyEvent (not served here): posted on the mod bus; keeps the
// numeric item model properties (their codecs) by id.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterRangeSelectItemModelPropertyEvent extends Event {
    private final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Duplicate range property " + id);
    }

    public Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> registered() {
        return Map.copyOf(codecs);
    }
}

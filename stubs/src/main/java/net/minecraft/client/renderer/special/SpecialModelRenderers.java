// Stand-in for Minecraft's SpecialModelRenderers (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** The special model kinds by id (their unbaked codecs). */
public final class SpecialModelRenderers {
    private static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new ConcurrentHashMap<>();

    private SpecialModelRenderers() {
    }

    public static MapCodec<? extends SpecialModelRenderer.Unbaked<?>> get(Identifier id) {
        return ID_MAPPER.get(id);
    }
}

// Stand-in for Minecraft's AtlasManager (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** The texture atlases by id (created on first use). */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new ConcurrentHashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}

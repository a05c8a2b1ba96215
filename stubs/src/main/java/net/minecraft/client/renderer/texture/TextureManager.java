// Stand-in for Minecraft's TextureManager (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** Textures by location (an empty texture is made on first use). */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public AbstractTexture getTexture(Identifier location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public void register(Identifier location, AbstractTexture texture) {
        textures.put(location, texture);
    }
}

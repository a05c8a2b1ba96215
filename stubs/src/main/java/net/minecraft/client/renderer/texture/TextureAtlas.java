// Stand-in for Minecraft's TextureAtlas (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** An atlas: hands out one sprite per name, each covering the whole atlas (0..1). */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        // Any name gets a sprite here; Minecraft returns its missing sprite.
        return sprites.computeIfAbsent(name, id -> new TextureAtlasSprite(location, id, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}

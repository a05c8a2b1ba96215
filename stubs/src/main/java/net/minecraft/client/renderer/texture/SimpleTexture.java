// Stand-in for Minecraft's SimpleTexture (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture loaded from a resource (nothing is loaded). */
public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }
}

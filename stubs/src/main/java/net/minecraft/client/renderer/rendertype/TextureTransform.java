// Stand-in for Minecraft's TextureTransform (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.rendertype;

/** How a render type moves its texture coordinates. */
public class TextureTransform {
    public static final TextureTransform DEFAULT_TEXTURING = new TextureTransform("default_texturing");

    private final String name;

    protected TextureTransform(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** Shifts the texture by a fixed UV offset. */
    public static final class OffsetTextureTransform extends TextureTransform {
        private final float u;
        private final float v;

        public OffsetTextureTransform(float u, float v) {
            super("offset_texturing");
            this.u = u;
            this.v = v;
        }

        public float u() {
            return u;
        }

        public float v() {
            return v;
        }
    }
}

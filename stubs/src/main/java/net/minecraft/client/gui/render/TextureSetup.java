// Stand-in for Minecraft's TextureSetup (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures a GUI element samples (none, or one). */
public record TextureSetup(GpuTextureView texure0, GpuSampler sampler0) {
    /**
     * Only one texture slot here; vanilla's record holds three.
     */
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}

// Stand-in for Minecraft's LevelTargetBundle (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

/** The render targets a level frame uses. */
public class LevelTargetBundle {
    public ResourceHandle<RenderTarget> main;
    public ResourceHandle<RenderTarget> translucent;
    public ResourceHandle<RenderTarget> itemEntity;
    public ResourceHandle<RenderTarget> particles;
    public ResourceHandle<RenderTarget> weather;
    public ResourceHandle<RenderTarget> clouds;
    public ResourceHandle<RenderTarget> entityOutline;
}

// Stand-in for Minecraft's ItemEntityRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemEntityRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
    public float bobOffset;
    public int count;
    public int seed;
}

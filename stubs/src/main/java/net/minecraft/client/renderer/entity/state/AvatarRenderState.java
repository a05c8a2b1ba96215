// Stand-in for Minecraft's AvatarRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity.state;

/** A player's render state: the humanoid's, with the player's entity id. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
}

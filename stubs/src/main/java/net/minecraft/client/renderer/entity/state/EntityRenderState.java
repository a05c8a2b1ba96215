// Stand-in for Minecraft's EntityRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What an entity renderer needs about an entity for one frame. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public Vec3 passengerOffset;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    public boolean appearsGlowing() {
        return outlineColor != 0;
    }

    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}

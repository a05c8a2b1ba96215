// Stand-in for Minecraft's SkullModelBase (not served here): only what Draconic Next calls.
package net.minecraft.client.model.object.skull;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** A skull model, posed from a {@link State}. */
public abstract class SkullModelBase extends Model<SkullModelBase.State> {
    protected SkullModelBase(ModelPart root) {
        super(root, RenderTypes::entityTranslucent);
    }

    /** How a skull is posed. */
    public static class State {
        public float animationPos;
        public float yRot;
        public float xRot;
    }
}

// Stand-in for Minecraft's SkullModel (not served here): only what Draconic Next calls.
package net.minecraft.client.model.object.skull;

import net.minecraft.client.model.geom.ModelPart;

/** The plain skull model: one head part. */
public class SkullModel extends SkullModelBase {
    protected final ModelPart head;

    public SkullModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
    }

    @Override
    public void setupAnim(SkullModelBase.State state) {
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
    }
}

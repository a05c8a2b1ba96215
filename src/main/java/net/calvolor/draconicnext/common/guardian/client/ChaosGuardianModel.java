package net.calvolor.draconicnext.common.guardian.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.dragon.EnderDragonModel;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;

/**
 * Ender dragon model for the chaos guardian. On top of the vanilla animation it makes the wings
 * flutter unevenly while the guardian dies, and hides parts one by one as it disintegrates.
 */
public final class ChaosGuardianModel extends EnderDragonModel {

    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart[] neck = new ModelPart[5];
    private final ModelPart[] tail = new ModelPart[12];
    private final ModelPart leftWing;
    private final ModelPart leftWingTip;
    private final ModelPart rightWing;
    private final ModelPart rightWingTip;
    private final ModelPart[] legs;

    public ChaosGuardianModel(ModelPart root) {
        super(root);
        // Resolved once; getChild() throws on a missing part.
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        for (int i = 0; i < neck.length; i++) {
            neck[i] = root.getChild("neck" + i);
        }
        for (int i = 0; i < tail.length; i++) {
            tail[i] = root.getChild("tail" + i);
        }
        this.leftWing = body.getChild("left_wing");
        this.leftWingTip = leftWing.getChild("left_wing_tip");
        this.rightWing = body.getChild("right_wing");
        this.rightWingTip = rightWing.getChild("right_wing_tip");
        this.legs =
                new ModelPart[] {
                    body.getChild("left_front_leg"),
                    body.getChild("right_front_leg"),
                    body.getChild("left_hind_leg"),
                    body.getChild("right_hind_leg")
                };
    }

    @Override
    public void setupAnim(EnderDragonRenderState state) {
        // The vanilla pose is set first; the death flutter below adds to those angles, so running
        // it earlier would be overwritten.
        super.setupAnim(state);
        float unravel = 0.0f;
        float deathTicks = 0.0f;
        // Any other render state leaves both values at 0, which means no flutter and every part
        // visible.
        if (state instanceof DraconicGuardianRenderer.State guardian) {
            unravel = guardian.disintegration;
            deathTicks = guardian.deathTicks;
        }

        // Failing wings: each side flutters at its own rate, growing stronger over the first 160
        // death ticks.
        if (deathTicks > 0.0f) {
            float failure = GuardianTimeline.progress(deathTicks, 0, 160);
            // The two sides use different rates (0.55 and 0.72 per tick) so the wings drift out of
            // step instead of beating together.
            float right = Mth.sin(deathTicks * 0.55f) * failure;
            float left = Mth.sin(deathTicks * 0.72f) * failure;
            rightWing.xRot += right * 0.28f;
            rightWing.zRot += right * 0.45f + failure * 0.22f;
            rightWingTip.zRot -= right * 0.65f;
            leftWing.xRot += left * 0.28f;
            // The oscillation term has the opposite sign to the right wing's, while the failure
            // offset comes out as +0.22 × failure on both sides.
            leftWing.zRot -= left * 0.45f - failure * 0.22f;
            leftWingTip.zRot += left * 0.65f;
        }

        // Parts vanish as disintegration progresses: tail first, then wings, legs, neck, head and
        // finally the body.
        int tailShown = (int) Math.ceil(tail.length * (1.0f - unravel));
        for (int i = 0; i < tail.length; i++) {
            tail[i].visible = i < tailShown;
        }
        rightWing.visible = unravel < 0.48f;
        leftWing.visible = unravel < 0.68f;
        for (ModelPart leg : legs) {
            leg.visible = unravel < 0.82f;
        }
        // The neck shrinks only between 0.78 and 1.0. At 0.89, ceil(5 × 0.5) = 3 segments remain,
        // and one segment still shows after the head is gone at 0.96.
        int neckShown =
                unravel < 0.78f
                        ? neck.length
                        : (int) Math.ceil(neck.length * (1.0f - (unravel - 0.78f) / 0.22f));
        for (int i = 0; i < neck.length; i++) {
            neck[i].visible = i < neckShown;
        }
        head.visible = unravel < 0.96f;
        body.visible = unravel < 1.0f;
    }
}

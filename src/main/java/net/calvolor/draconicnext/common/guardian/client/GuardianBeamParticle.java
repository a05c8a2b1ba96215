/*
 * Spawns short runs of additive, full-bright particles along a straight line between two points so
 * that together they read as a beam. spawnLine walks the line in fixed steps and adds one particle
 * per step; each particle lives two or three ticks, opens to full size early and fades out.
 * Intensity above 1 picks a fixed pale, larger particle, while lower values blend from crimson
 * toward pink and grow in size.
 */
package net.calvolor.draconicnext.common.guardian.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.render.DEEffects;

/**
 * One short-lived, full-bright piece of a guardian beam's particle column.
 */
final class GuardianBeamParticle extends SingleQuadParticle {
    static final Identifier SHEET = DraconicNext.id("particles");

    /** Distance in blocks between particles along a beam line. */
    private static final double SPACING = 1.5D;

    private final float size;

    private GuardianBeamParticle(ClientLevel level, double x, double y, double z, float intensity, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
        this.xd = this.yd = this.zd = 0D;
        this.gravity = 0F;
        this.hasPhysics = false;
        // nextInt(2) yields 0 or 1, so the lifetime is 2 or 3 ticks.
        this.lifetime = 2 + this.random.nextInt(2);
        if (intensity > 1F) {
            setColor(0.95F, 0.8F, 1F);
            this.size = 1.2F;
        } else {
            // Only intensities from 0.5 to 1 change the look; for example, 0.75 gives t = 0.5, so
            // size is 0.575 and the colour is (0.9, 0.275, 0.35).
            float t = Mth.clamp((intensity - 0.5F) * 2F, 0F, 1F);
            setColor(0.8F + 0.2F * t, 0.05F + 0.45F * t, 0.15F + 0.4F * t);
            this.size = 0.35F + 0.45F * t;
        }
        this.alpha = 1F;
        // Starting at half size matches what tick computes at age 0.
        this.quadSize = size * 0.5F;
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;

        // Age is compared before it is incremented; with lifetime 2, two ticks update the particle
        // (progress 0.5, then 1.0 with alpha 0.2) and the third removes it.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            float progress = (float) this.age / this.lifetime;
            this.quadSize = this.size * (0.5F + 0.5F * Math.min(1F, progress * 4F)); // flash open, then fade
            this.alpha = 1F - progress * 0.8F;
        }
    }

    @Override
    protected Layer getLayer() {
        return GuardianRenderTypes.ADDITIVE_PARTICLES;
    }

    @Override
    protected int getLightCoords(float partialTicks) {
        return DEEffects.FULL_BRIGHT;
    }

    @Override
    protected float getU0() {
        return sprite.getU0();
    }

    @Override
    protected float getU1() {
        // The UVs cover only the top-left eighth of the sheet sprite in each direction.
        return sprite.getU0() + (sprite.getU1() - sprite.getU0()) / 8F;
    }

    @Override
    protected float getV0() {
        return sprite.getV0();
    }

    @Override
    protected float getV1() {
        return sprite.getV0() + (sprite.getV1() - sprite.getV0()) / 8F;
    }

    static TextureAtlasSprite sheet() {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES).getSprite(SHEET);
    }

    /** Spawns particles along a beam line, densely enough to read as a solid column. */
    static void spawnLine(Vec3 from, Vec3 to, float intensity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || intensity <= 0F) {
            return;
        }

        Vec3 span = to.subtract(from);
        double length = span.length();
        if (length <= 0D) {
            return;
        }

        TextureAtlasSprite sprite = sheet();
        for (double d = 0D; d < length; d += SPACING) {
            // Each particle lands at a random point within its own step, clamped to the end; a
            // length of 4 gives steps at 0, 1.5 and 3, so three particles.
            double t = Math.min(1D, (d + minecraft.level.getRandom().nextDouble() * SPACING) / length);
            Vec3 pos = from.add(span.scale(t));
            minecraft.particleEngine.add(new GuardianBeamParticle(minecraft.level, pos.x, pos.y, pos.z, intensity, sprite));
        }
    }
}

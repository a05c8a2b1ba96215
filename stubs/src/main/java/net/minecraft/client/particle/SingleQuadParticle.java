// Stand-in for Minecraft's SingleQuadParticle (not served here): only what Draconic Next calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import org.joml.Quaternionf;

/** A particle drawn as one camera-facing quad from a sprite. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
        // A zero offset and the bare camera rotation are passed, so the particle's position and
        // roll never reach the quad. Minecraft uses the interpolated position relative to the
        // camera and applies roll.
        extractRotatedQuad(state, new Quaternionf(camera.rotation()), 0.0F, 0.0F, 0.0F, partialTicks);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Quaternionf rotation, float x, float y, float z,
                                      float partialTicks) {
        state.add(getLayer(), x, y, z, rotation.x, rotation.y, rotation.z, rotation.w, getQuadSize(partialTicks),
                getU0(), getU1(), getV0(), getV1(), rCol, gCol, bCol, alpha, getLightCoords(partialTicks));
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    public void setColor(float red, float green, float blue) {
        this.rCol = red;
        this.gCol = green;
        this.bCol = blue;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    /** How a group of quad particles is drawn: translucency, atlas and pipeline. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
        /**
         * These layers carry a null pipeline, whereas Minecraft's layers name real particle render
         * pipelines.
         */
        public static final Layer TERRAIN = new Layer(false, TextureAtlas.LOCATION_BLOCKS, null);
        public static final Layer OPAQUE = new Layer(false, TextureAtlas.LOCATION_PARTICLES, null);
        public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, null);
    }
}

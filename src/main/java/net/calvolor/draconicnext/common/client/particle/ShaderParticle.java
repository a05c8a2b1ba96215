package net.calvolor.draconicnext.common.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.guardian.client.GuardianRenderTypes;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ShaderParticle extends SingleQuadParticle {

    static final Layer LAYER = new Layer(true, TextureAtlas.LOCATION_PARTICLES, DEShaders.SHADER_PARTICLE);
    // The shader clock wraps every 60 seconds of ticks.
    private static final int CLOCK_WRAP = 1200;

    // Particle species, 0 to 2; each has its own motion, shape and texture row.
    private final int kind;
    private final int seed;
    private final float heat;
    private final float glow;
    private final float baseSize;
    private final float baseAlpha;
    private final float phase;
    private final float spin;
    private final boolean shader;

    private final boolean infall;
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    private float size;
    private float sizeO;
    private float partialTick;
    // Light sampled from the level at the particle's position, refreshed every few ticks.
    private int worldLight = 0xF00000;

    private ShaderParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, CustomParticleOptions options) {
        super(level, x, y, z, Minecraft.getInstance().getAtlasManager()
            .getAtlasOrThrow(AtlasIds.PARTICLES).getSprite(DraconicNext.id("particles")));

        int control = options.data();
        // Control word layout: bits 0 to 3 give the species, clamped so stray values fall back to
        // 0 or 2. Bits 4 to 11 give heat (0xFF gives 1.0) and bits 12 to 18 give glow (0x7F gives
        // 1.0).
        kind = Math.clamp(control & 0xF, 0, 2);
        heat = ((control >> 4) & 0xFF) / 255f;
        glow = ((control >> 12) & 0x7F) / 127f;

        int argb = options.argb();
        setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
        // The unsigned shift keeps an alpha byte of 0xFF at 1.0 rather than going negative.
        baseAlpha = ((argb >>> 24) & 0xFF) / 255f;

        gravity = 0;
        // Bit 19 marks a particle that is drawn into its target position.
        infall = (control & CustomParticleOptions.PLASMA_INFALL) != 0;
        targetX = options.targetX();
        targetY = options.targetY();
        targetZ = options.targetZ();

        xd = dx;
        yd = dy;
        zd = dz;
        // Only the sparks that move freely take part in block collision.
        hasPhysics = kind == CustomParticleOptions.Plasma.SPARK && !infall;

        setSize(0.05f, 0.05f);
        // A zero or negative scale falls back to 1 so the particle never collapses to nothing.
        float scale = options.scale() <= 0 ? 1 : options.scale();
        float jitter = 0.8f + random.nextFloat() * 0.4f;
        seed = random.nextInt(256);
        phase = random.nextFloat() * Mth.TWO_PI;
        spin = (random.nextFloat() - 0.5f) * 0.06f;

        switch (kind) {
            case CustomParticleOptions.Plasma.EMBER -> {
                lifetime = 24 + random.nextInt(30);
                baseSize = 0.24f * scale * jitter;
            }
            case CustomParticleOptions.Plasma.SPARK -> {
                lifetime = 10 + random.nextInt(14);
                baseSize = 0.11f * scale * jitter;
            }
            default -> {
                lifetime = 50 + random.nextInt(50);
                baseSize = 0.55f * scale * jitter;
                roll = oRoll = random.nextFloat() * Mth.TWO_PI;
            }
        }

        // An authored lifetime overrides the per-species rolls.
        if (options.life() > 0) {
            lifetime = options.life();
        }

        // The shader choice is fixed at spawn, so a settings change only affects particles spawned
        // afterwards.
        shader = ShaderSettings.useShaders();
        updateShape();
        // Without this, the first frame would interpolate from a size of 0.
        sizeO = size;
        sampleLight();
    }

    static ShaderParticle create(CustomParticleOptions options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        return new ShaderParticle(level, x, y, z, dx, dy, dz, options);
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        sizeO = size;

        // Age is compared before it is incremented, so the particle gets lifetime + 1 ticks.
        // Lifetime is always at least 1, which keeps life() from dividing by zero.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        if (infall) {
            fall();
            // Infalling particles skip move(), so they pass through blocks and their light is
            // never re-sampled.
            updateShape();
            return;
        }

        // Each species drifts its own way along a curling path; species 0 curls fastest.
        double t = phase + age * (kind == CustomParticleOptions.Plasma.EMBER ? 0.35 : 0.12);

        switch (kind) {
            case CustomParticleOptions.Plasma.EMBER -> {
                xd = xd * 0.93 + Math.cos(t) * 0.006;
                yd = yd * 0.93 + 0.0035;
                zd = zd * 0.93 + Math.sin(t) * 0.006;
            }
            case CustomParticleOptions.Plasma.SPARK -> {
                xd *= 0.96;
                yd = yd * 0.96 - 0.025;
                zd *= 0.96;
                if (onGround) {
                    xd *= 0.6;
                    zd *= 0.6;
                }
            }
            default -> {
                xd = xd * 0.95 + Math.cos(t) * 0.003;
                yd = yd * 0.95 + 0.0025;
                zd = zd * 0.95 + Math.sin(t) * 0.003;
                roll += spin;
            }
        }

        move(xd, yd, zd);
        updateShape();
        // Re-sample the light every fourth tick rather than every tick.
        if ((age & 3) == 0) {
            sampleLight();
        }
    }

    private void fall() {
        double dx = targetX - x;
        double dy = targetY - y;
        double dz = targetZ - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double speed = Math.sqrt(xd * xd + yd * yd + zd * zd);

        // Reaching the target, or being able to pass it this tick, ends the particle.
        if (distance < 0.3 || distance < speed) {
            remove();
            return;
        }

        // Damp the velocity and pull towards the target, harder when close.
        double pull = (0.01 + 0.06 / Math.max(0.6, distance)) / distance;
        xd = xd * 0.975 + dx * pull;
        yd = yd * 0.975 + dy * pull;
        zd = zd * 0.975 + dz * pull;
        // setPos skips collision on purpose, so the path is never blocked.
        setPos(x + xd, y + yd, z + zd);
    }

    private float life() {
        return Math.min(1, age / (float) lifetime);
    }

    private void updateShape() {
        float t = life();

        switch (kind) {
            case CustomParticleOptions.Plasma.EMBER -> {
                // Grows in over three ticks, then shrinks and fades near the end.
                size = baseSize * Math.min(1, age / 3f) * (1 - 0.5f * smooth(0.6f, 1f, t));
                alpha = baseAlpha * (1 - smooth(0.75f, 1f, t));
            }
            case CustomParticleOptions.Plasma.SPARK -> {
                size = baseSize;
                alpha = baseAlpha * (1 - smooth(0.7f, 1f, t));
            }
            default -> {
                // Fades in quickly, keeps growing over its life and fades out late.
                size = baseSize * (0.35f + 0.65f * DEFxParticles.easeOut(Math.min(1, t * 1.6f))) * (1 + 0.5f * t);
                // Alpha ramps in over the first 12% of life.
                alpha = baseAlpha * Math.min(1, t / 0.12f) * (1 - smooth(0.55f, 1f, t));
            }
        }
    }

    private static float smooth(float from, float to, float x) {
        float t = Mth.clamp((x - from) / (to - from), 0, 1);
        // Smoothstep 3t² - 2t³. The from and to values must differ.
        return t * t * (3 - 2 * t);
    }

    // Caches the level light at the particle's position.
    private void sampleLight() {
        worldLight = super.getLightCoords(0);
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
        partialTick = partialTicks;
        // The rotation is copied so that rotateZ below leaves the camera's own quaternion
        // untouched.
        Quaternionf rotation = new Quaternionf(camera.rotation());
        Vec3 eye = camera.position();
        float px = (float) (Mth.lerp(partialTicks, xo, x) - eye.x());
        float py = (float) (Mth.lerp(partialTicks, yo, y) - eye.y());
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - eye.z());

        if (kind == CustomParticleOptions.Plasma.SPARK) {
            // Turn the quad to follow the velocity as projected onto the view plane.
            Vector3f right = new Vector3f(1, 0, 0).rotate(rotation);
            Vector3f up = new Vector3f(0, 1, 0).rotate(rotation);
            float streak = (float) (xd * right.x + yd * right.y + zd * right.z);
            float lift = (float) (xd * up.x + yd * up.y + zd * up.z);
            // Only when the projected velocity is large enough to give a direction.
            if (streak * streak + lift * lift > 1.0e-8f) {
                // The quad's x axis is turned to lie along the projected velocity, which stretches
                // the spark along its motion.
                rotation.rotateZ((float) Math.atan2(lift, streak));
            }
        } else {
            float spin = Mth.lerp(partialTicks, oRoll, roll);
            if (spin != 0) {
                rotation.rotateZ(spin);
            }
            // With shaders, pull the quad towards the camera by up to half its size,
            // never closer than one block.
            if (kind == CustomParticleOptions.Plasma.SMOKE && shader) {
                float distance = (float) Math.sqrt(px * px + py * py + pz * pz);
                if (distance > 1.0e-3f) {
                    float cover = Math.max(0,
                        Math.min(getQuadSize(partialTicks) * 0.5f, Math.min(distance * 0.5f, distance - 1f))) / distance;
                    px -= px * cover;
                    py -= py * cover;
                    pz -= pz * cover;
                }
            }
        }

        extractRotatedQuad(state, rotation, px, py, pz, partialTicks);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return Mth.lerp(partialTicks, sizeO, size);
    }

    @Override
    protected Layer getLayer() {
        if (shader) {
            return LAYER;
        }
        return kind == CustomParticleOptions.Plasma.SMOKE ? DEParticleLayers.DEPTH : GuardianRenderTypes.ADDITIVE_PARTICLES;
    }

    private float clock() {
        // The result runs in seconds from 0 up to just under 60. floorMod keeps it non-negative.
        return (Math.floorMod(age, CLOCK_WRAP) + partialTick) / 20f;
    }

    private float lifeSeed() {
        // The integer part is 1 + seed (1 to 256) and the fraction is life progress. Capping the
        // fraction at 0.999 keeps it from rolling into the next integer. For example, seed 5
        // halfway through life gives 6.5.
        return 1 + seed + Math.min(0.999f, (age + partialTick) / lifetime);
    }

    // With shaders, the UVs carry the clock and the seed plus life progress instead of texture coordinates.
    @Override
    protected float getU0() {
        if (shader) {
            // U0 and U1 carry the same value with opposite signs, and so do V0 and V1, so the sign
            // marks the corner. The added 1 keeps the value non-zero, so the sign still shows when
            // the clock is 0.
            return -(1 + clock());
        }
        return cellU(0);
    }

    @Override
    protected float getU1() {
        if (shader) {
            return 1 + clock();
        }
        return cellU(1);
    }

    @Override
    protected float getV0() {
        if (shader) {
            return lifeSeed();
        }
        return cellV(0);
    }

    @Override
    protected float getV1() {
        if (shader) {
            return -lifeSeed();
        }
        return cellV(1);
    }

    private float cellU(int edge) {
        // The texture is an 8 by 8 grid. Species 0 stays in column 0, while the others step
        // through five columns every two ticks, starting from a column set by the seed.
        int column = kind == CustomParticleOptions.Plasma.EMBER ? 0 : (seed + age / 2) % 5;
        return sprite.getU((column + edge) / 8f);
    }

    private float cellV(int edge) {
        // The row is the species index.
        return sprite.getV((kind + edge) / 8f);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        if (!shader) {
            // Species 2 uses the sampled light; the others are fullbright.
            return kind == CustomParticleOptions.Plasma.SMOKE ? worldLight : DEEffects.FULL_BRIGHT;
        }
        // Packs kind, block and sky light in the low half and heat and glow in the high half for the shader.
        int packed = kind | LightCoordsUtil.block(worldLight) << 4 | LightCoordsUtil.sky(worldLight) << 8;
        int light = Math.round(heat * 255) | Math.round(glow * 127) << 8;
        return packed | light << 16;
    }

    @Override
    protected void extractRotatedQuad(QuadParticleRenderState state, Quaternionf rotation, float x, float y, float z, float partialTicks) {
        if (shader) {
            super.extractRotatedQuad(state, rotation, x, y, z, partialTicks);
            return;
        }
        float red = rCol;
        float green = gCol;
        float blue = bCol;
        if (kind == CustomParticleOptions.Plasma.SMOKE) {
            // The tint is applied only for this draw and is undone below. Otherwise it would
            // compound on every frame.
            setColor(red * 0.16f, green * 0.15f, blue * 0.14f);
        } else {
            setColor(red * heatRed(), green * heatGreen(), blue * heatBlue());
        }
        super.extractRotatedQuad(state, rotation, x, y, z, partialTicks);
        setColor(red, green, blue);
    }

    // Tint for the non-shader path, from cold blue at no heat to orange at full heat.
    private float heatRed() {
        // RGB runs (0.30, 0.72, 1.00) at heat 0, (0.78, 0.62, 1.00) at 0.5 and (1.00, 0.50, 0.15)
        // at 1.
        return heat < 0.5f ? Mth.lerp(heat * 2, 0.30f, 0.78f) : Mth.lerp(heat * 2 - 1, 0.78f, 1.00f);
    }

    private float heatGreen() {
        return heat < 0.5f ? Mth.lerp(heat * 2, 0.72f, 0.62f) : Mth.lerp(heat * 2 - 1, 0.62f, 0.50f);
    }

    private float heatBlue() {
        return heat < 0.5f ? 1.00f : Mth.lerp(heat * 2 - 1, 1.00f, 0.15f);
    }
}

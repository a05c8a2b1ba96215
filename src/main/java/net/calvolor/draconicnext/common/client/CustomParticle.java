/*
 * Client particle for CustomParticleOptions whose kind is CUSTOM; provider hands every other kind
 * to DEFxParticles. The constructor unpacks lifetime, gravity, collision, velocity, colour, alpha
 * and size from the options. Each tick moves the particle through travel, which clips and bounces
 * against blocks when collision is on, then applies drag. It then recomputes size and alpha from a
 * grow-in ramp, a smoothstep fade after life ticks and, for texture 4 only, a flicker. Rendering
 * interpolates the size, draws on an overlay layer at full brightness and narrows the UVs to one
 * cell of a 4x4 sheet.
 */
package net.calvolor.draconicnext.common.client;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.calvolor.draconicnext.common.client.particle.DEFxParticles;
import net.calvolor.draconicnext.common.client.particle.DEParticleLayers;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/** Configurable particle drawing one cell of a 4x4 sprite sheet. */
public final class CustomParticle extends SingleQuadParticle {
    /** Air drag per tick. */
    private static final double DRAG = 0.99;
    /** Bounce factor on a block impact. */
    private static final double RESTITUTION = 0.35;
    /** Horizontal damping applied on landing. */
    private static final double LANDING_FRICTION = 0.75;

    /**
     * Cell index into the 4x4 sheet: the column is texture % 4 and the row is texture / 4, so 6
     * means column 2, row 1.
     */
    private final int texture;
    private final int life;
    private final int fade;
    private final float baseAlpha;
    private final float baseSize;
    private final float twinkle;
    private float size;
    private float sizeO;

    public CustomParticle(ClientLevel world, double x, double y, double z,
                          double dx, double dy, double dz, CustomParticleOptions options, SpriteSet sprites) {
        super(world, x, y, z, sprites.first());
        this.texture = options.texture();
        this.life = options.life();
        this.fade = options.fade();
        // Total lifetime is full-strength life plus fade ticks, at least 1; for example, life 20
        // and fade 10 give 30.
        this.lifetime = Math.max(1, life + fade);
        this.gravity = options.gravity();
        this.hasPhysics = options.collision();
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Scale is multiplied by 0.1, so scale 1 gives a quad size of 0.1 before the bloom factor.
        this.baseSize = options.scale() * 0.1f;
        // Red, green and blue come from bits 16-23, 8-15 and 0-7 of the ARGB value, each divided
        // by 255.
        this.setColor(((options.argb() >> 16) & 0xFF) / 255.0f,
                ((options.argb() >> 8) & 0xFF) / 255.0f, (options.argb() & 0xFF) / 255.0f);
        // Alpha is the top byte, scaled to 0..1 and kept as the base that fading and flicker
        // multiply.
        this.baseAlpha = ((options.argb() >>> 24) & 0xFF) / 255.0f;
        // A random phase keeps texture-4 particles spawned together from flickering in step.
        this.twinkle = random.nextFloat() * Mth.TWO_PI;
        // bloom(0) is 0.5, so both the previous and current size start at half of baseSize.
        this.size = this.sizeO = baseSize * bloom(0);
        this.setAlpha(baseAlpha);
    }

    /** Size factor that ramps from half to full over the first few ticks, then holds. */
    private float bloom(int age) {
        // The ramp lasts life/4 ticks, clamped to 1..4. For example, life 8 gives 2 ticks, so the
        // factor is 0.5 at age 0, 0.75 at age 1 and 1.0 from age 2 on.
        float ticks = Math.max(1.0f, Math.min(4.0f, life / 4.0f));
        return 0.5f + 0.5f * Mth.clamp(age / ticks, 0, 1);
    }

    @Override
    public void tick() {
        // Previous position and size are stored before anything changes, so rendering can
        // interpolate between ticks.
        xo = x;
        yo = y;
        zo = z;
        sizeO = size;
        // Age is compared before it is incremented, so a particle still moves while age is below
        // lifetime and is removed on the tick it reaches it.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        double g = gravity;
        // Moving with half of this tick's gravity before the full amount is taken from yd applies
        // the average vertical speed over the tick.
        travel(xd, yd - g * 0.5, zd);
        yd -= g;
        xd *= DRAG;
        yd *= DRAG;
        zd *= DRAG;
        // fading stays 0 through life ticks, then rises linearly to 1 over fade ticks; with fade 0
        // it never rises, and the particle simply ends at lifetime.
        float fading = fade > 0 && age > life ? Mth.clamp((float) (age - life) / fade, 0, 1) : 0;
        // Smoothstep falloff: fading 0.5 gives 1 - 0.25 * 2 = 0.5, and fading 0.25 gives 1 -
        // 0.0625 * 2.5 = 0.84375.
        float falloff = 1.0f - fading * fading * (3 - 2 * fading);
        // Size shrinks by up to 40% as the fade completes, on top of the bloom ramp.
        size = baseSize * bloom(age) * (1.0f - 0.4f * fading);
        // Only texture index 4 flickers, with alpha swinging between 0.7 and 1.0 of its value.
        float sparkle = texture == 4 ? 0.85f + 0.15f * Mth.sin(age * 0.9f + twinkle) : 1.0f;
        setAlpha(baseAlpha * falloff * sparkle);
    }

    /** Move one tick, colliding against the world when enabled and bouncing on impact. */
    private void travel(double dx, double dy, double dz) {
        double mx = dx, my = dy, mz = dz;
        // Collision is skipped for zero motion and for moves of length 100 or more, that is a
        // squared length of 10000.
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0)
                && dx * dx + dy * dy + dz * dz < 10000.0) {
            // The requested move is clipped against block shapes around the bounding box; the
            // empty list means no entities are considered.
            Vec3 allowed = Entity.collideBoundingBox(CollisionContext.positionContext(y),
                    new Vec3(dx, dy, dz), getBoundingBox(), level, List.of());
            mx = allowed.x;
            my = allowed.y;
            mz = allowed.z;
        }
        if (mx != 0.0 || my != 0.0 || mz != 0.0) {
            // Position is taken from the moved bounding box, keeping the two in step.
            setBoundingBox(getBoundingBox().move(mx, my, mz));
            setLocationFromBoundingbox();
        }
        // Without collision nothing can have blocked the move, so no velocity is reversed.
        if (!hasPhysics) return;
        // A gap between requested and allowed vertical motion means a block stopped it; the 1e-7
        // tolerance ignores rounding.
        if (Math.abs(my - dy) > 1e-7) {
            boolean landed = dy < 0.0;
            // yd is reversed and kept at 35%, so -0.2 becomes 0.07; anything smaller than 0.01 is
            // zeroed so the particle comes to rest.
            yd = -yd * RESTITUTION;
            if (Math.abs(yd) < 0.01) yd = 0.0;
            // Only a downward hit counts as landing, and it cuts horizontal speed to 75%.
            if (landed) {
                xd *= LANDING_FRICTION;
                zd *= LANDING_FRICTION;
            }
        }
        // A sideways hit reverses and damps only the blocked axis.
        if (Math.abs(mx - dx) > 1e-7) xd = -xd * RESTITUTION;
        if (Math.abs(mz - dz) > 1e-7) zd = -zd * RESTITUTION;
    }

    @Override
    public float getQuadSize(float partialTick) { return Mth.lerp(partialTick, sizeO, size); }

    @Override
    protected SingleQuadParticle.Layer getLayer() { return DEParticleLayers.OVERLAY; }

    /** Always renders at full brightness. */
    @Override
    protected int getLightCoords(float partialTick) { return DEEffects.FULL_BRIGHT; }

    @Override
    protected float getU0() {
        // Shifts U into the cell's column; texture 6, for example, starts two quarters across the
        // sprite.
        return sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (texture % 4) / 4.0f;
    }

    @Override
    protected float getU1() { return getU0() + (sprite.getU1() - sprite.getU0()) / 4.0f; }

    @Override
    protected float getV0() {
        // texture / 4 is integer division and gives the cell's row.
        return sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (texture / 4) / 4.0f;
    }

    @Override
    protected float getV1() { return getV0() + (sprite.getV1() - sprite.getV0()) / 4.0f; }

    public static ParticleProvider<CustomParticleOptions> provider(SpriteSet sprites) {
        // Options of every other kind share this particle type, but DEFxParticles builds those
        // particles.
        return (options, world, x, y, z, dx, dy, dz, random) -> options.kind() == CustomParticleOptions.Kind.CUSTOM
                ? new CustomParticle(world, x, y, z, dx, dy, dz, options, sprites)
                : DEFxParticles.create(options, world, x, y, z, dx, dy, dz);
    }
}

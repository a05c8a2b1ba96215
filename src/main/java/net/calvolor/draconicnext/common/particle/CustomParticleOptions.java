/*
 * Describes one world particle: colour, scale, life, gravity, fade, texture, collision, plus a
 * kind selector with a target point and a packed data word for the non-custom kinds. The compact
 * constructor validates every instance, whether it comes from the convenience constructor, the
 * effect and plasma factories, the map codec or the stream codec. plasma packs a sub-type, heat
 * and glow into data, and plasmaInfall adds a target, a life and the PLASMA_INFALL flag on top of
 * that. The stream form writes target and data only for non-custom kinds, and the reader branches
 * on kind in the same way.
 */
package net.calvolor.draconicnext.common.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Configurable world particle.
 */
public record CustomParticleOptions(
        int argb,
        float scale,
        int life,
        float gravity,
        int fade,
        int texture,
        boolean collision,
        int kind,
        double targetX,
        double targetY,
        double targetZ,
        int data
) implements ParticleOptions {
    /** Flag bit in {@code data} for infalling plasma particles. */
    public static final int PLASMA_INFALL = 1 << 19;

    /**
     * Values for the kind component; COUNT sets the exclusive upper bound that the constructor and
     * map codec check against.
     */
    public static final class Kind {
        public static final int CUSTOM = 0;
        public static final int ENERGY = 1;
        public static final int ENERGY_CORE = 2;
        public static final int LINE_INDICATOR = 3;
        public static final int PORTAL = 4;
        public static final int DRAGON_HEART = 5;
        public static final int SOUL_EXTRACTION = 6;
        public static final int STAR_SPARK = 7;
        public static final int AXE_SELECTION = 8;
        public static final int INFUSER = 9;
        public static final int PLASMA = 10;

        private Kind() {
        }

        public static final int COUNT = 11;
    }

    /**
     * Sub-types packed into the low bits of data by plasma; COUNT - 1 is the clamp ceiling for the
     * type argument.
     */
    public static final class Plasma {
        public static final int EMBER = 0;
        public static final int SPARK = 1;
        public static final int SMOKE = 2;

        private Plasma() {
        }

        public static final int COUNT = 3;
    }

    /**
     * Rejects non-finite numbers and values out of range for all kinds, then applies stricter
     * limits to CUSTOM: life up to 200, gravity within just over ±0.2 and texture 0 to 4. For
     * example, life 300 throws with CUSTOM but passes with ENERGY. argb and data are never
     * checked.
     */
    public CustomParticleOptions {
        if (kind < 0 || kind >= Kind.COUNT || !Float.isFinite(scale) || scale < 0.0F || scale > 50.0F || life < 0
                || life > 6000 || !Float.isFinite(gravity) || fade < 0 || fade > 200 || !Double.isFinite(targetX)
                || !Double.isFinite(targetY) || !Double.isFinite(targetZ) || (
                kind == Kind.CUSTOM && (life > 200 || gravity < -0.200_001 || gravity > 0.200_001 || texture < 0
                        || texture > 4))) {
            throw new IllegalArgumentException("Invalid custom particle");
        }
    }

    /**
     * Builds a CUSTOM particle with a zero target and zero data, the same shape the stream reader
     * produces for CUSTOM.
     */
    public CustomParticleOptions(
            int argb,
            float scale,
            int life,
            float gravity,
            int fade,
            int texture,
            boolean collision
    ) {
        this(argb, scale, life, gravity, fade, texture, collision, Kind.CUSTOM, 0.0D, 0.0D, 0.0D, 0);
    }

    /**
     * Non-custom particle with zero life, gravity, fade and texture; kind must be non-custom-valid
     * or the constructor throws.
     */
    public static CustomParticleOptions effect(
            int kind,
            int argb,
            float scale,
            double targetX,
            double targetY,
            double targetZ,
            int data
    ) {
        return new CustomParticleOptions(
                argb, scale, 0, 0.0F, 0, 0, false, kind, targetX, targetY, targetZ, data
        );
    }

    public static CustomParticleOptions effect(
            int kind,
            int argb,
            float scale,
            int life,
            float gravity,
            double targetX,
            double targetY,
            double targetZ,
            int data
    ) {
        return new CustomParticleOptions(
                argb, scale, life, gravity, 0, 0, false, kind, targetX, targetY, targetZ, data
        );
    }

    /**
     * Unpacks the vector into the coordinate overload.
     */
    public static CustomParticleOptions effect(int kind, int argb, float scale, Vec3 target, int data) {
        return effect(kind, argb, scale, target.x, target.y, target.z, data);
    }

    public static CustomParticleOptions plasma(int type, float heat, float glow, float scale) {
        return plasma(type, heat, glow, scale, 0xFFFFFFFF);
    }

    /**
     * Example: type 1, heat 0.5, glow 1.0 gives 1 | (128 << 4) | (127 << 12) = 522241, since 0.5 *
     * 255 = 127.5 rounds to 128. Clamping keeps each field inside its bits and below bit 19, so
     * PLASMA_INFALL never collides.
     */
    public static CustomParticleOptions plasma(int type, float heat, float glow, float scale, int argb) {
        // data layout: type in bits 0-3, heat in bits 4-11, glow in bits 12-18
        int data = Math.clamp(type, 0, Plasma.COUNT - 1) | (Math.round(Math.clamp(heat, 0.0F, 1.0F) * 255.0F) << 4)
                | (Math.round(Math.clamp(glow, 0.0F, 1.0F) * 127.0F) << 12);
        // Scale is clamped to 0.05 to 20, well inside the constructor's limit of 50. Life is 0 and
        // the target is the origin.
        return effect(Kind.PLASMA, argb, Math.clamp(scale, 0.05F, 20.0F), 0, 0.0F, 0.0D, 0.0D, 0.0D, data);
    }

    public static CustomParticleOptions plasmaInfall(int type, float heat, float glow, float scale, int life, Vec3 target) {
        return plasmaInfall(type, heat, glow, scale, 0xFFFFFFFF, life, target);
    }

    public static CustomParticleOptions plasmaInfall(
            int type,
            float heat,
            float glow,
            float scale,
            int argb,
            int life,
            Vec3 target
    ) {
        // Reuses plasma for clamping and bit packing, then rebuilds with life clamped to 1 to 400,
        // the real target and the infall flag OR-ed into data.
        CustomParticleOptions base = plasma(type, heat, glow, scale, argb);
        return new CustomParticleOptions(base.argb(), base.scale(), Math.clamp(life, 1, 400), 0.0F, 0, 0, false,
                Kind.PLASMA, target.x, target.y, target.z, base.data() | PLASMA_INFALL
        );
    }

    /**
     * The optional fields default to CUSTOM, a zero target and zero data, so a map holding only
     * the seven base fields decodes as a custom particle. Texture is range-checked here for every
     * kind, while the constructor checks it only for CUSTOM.
     */
    public static final MapCodec<CustomParticleOptions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("argb").forGetter(CustomParticleOptions::argb),
            Codec.floatRange(0.0F, 50.0F).fieldOf("scale").forGetter(CustomParticleOptions::scale),
            Codec.intRange(0, 6000).fieldOf("life").forGetter(CustomParticleOptions::life),
            Codec.FLOAT.fieldOf("gravity").forGetter(CustomParticleOptions::gravity),
            Codec.intRange(0, 200).fieldOf("fade").forGetter(CustomParticleOptions::fade),
            Codec.intRange(0, 4).fieldOf("texture").forGetter(CustomParticleOptions::texture),
            Codec.BOOL.fieldOf("collision").forGetter(CustomParticleOptions::collision),
            Codec.intRange(0, Kind.COUNT - 1).optionalFieldOf("kind", Kind.CUSTOM)
                    .forGetter(CustomParticleOptions::kind),
            Codec.DOUBLE.optionalFieldOf("target_x", 0.0D).forGetter(CustomParticleOptions::targetX),
            Codec.DOUBLE.optionalFieldOf("target_y", 0.0D).forGetter(CustomParticleOptions::targetY),
            Codec.DOUBLE.optionalFieldOf("target_z", 0.0D).forGetter(CustomParticleOptions::targetZ),
            Codec.INT.optionalFieldOf("data", 0).forGetter(CustomParticleOptions::data)
    ).apply(instance, CustomParticleOptions::new));

    /**
     * Reader and writer must keep the same field order. argb is a fixed int and the counters are
     * var-ints.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomParticleOptions> STREAM_CODEC
            = StreamCodec.of(
            (buffer, options) -> {
                buffer.writeInt(options.argb);
                buffer.writeFloat(options.scale);
                buffer.writeVarInt(options.life);
                buffer.writeFloat(options.gravity);
                buffer.writeVarInt(options.fade);
                buffer.writeVarInt(options.texture);
                buffer.writeBoolean(options.collision);
                buffer.writeVarInt(options.kind);
                // CUSTOM particles stop here, and the reader rebuilds their zero target and data
                // through the short constructor.
                if (options.kind == Kind.CUSTOM) {
                    return;
                }
                buffer.writeDouble(options.targetX);
                buffer.writeDouble(options.targetY);
                buffer.writeDouble(options.targetZ);
                buffer.writeVarInt(options.data);
            },
            buffer -> {
                int argb = buffer.readInt();
                float scale = buffer.readFloat();
                int life = buffer.readVarInt();
                float gravity = buffer.readFloat();
                int fade = buffer.readVarInt();
                int texture = buffer.readVarInt();
                boolean collision = buffer.readBoolean();
                int kind = buffer.readVarInt();
                if (kind == Kind.CUSTOM) {
                    return new CustomParticleOptions(argb, scale, life, gravity, fade, texture, collision);
                }
                // Java evaluates arguments left to right, so the reads come out as X, Y, Z, then
                // data, matching the write order.
                return new CustomParticleOptions(
                        argb, scale, life, gravity, fade, texture, collision, kind,
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt()
                );
            }
    );

    /**
     * Looks up the registered type through DraconicNext.content() on each call.
     */
    @Override
    public ParticleType<?> getType() {
        return DraconicNext.content().customParticle.get();
    }

    /**
     * Links the particle type to both codecs, so options can be read from data maps and from
     * network buffers.
     */
    public static final class Type extends ParticleType<CustomParticleOptions> {
        public Type() {
            super(false);
        }

        @Override
        public MapCodec<CustomParticleOptions> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, CustomParticleOptions> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

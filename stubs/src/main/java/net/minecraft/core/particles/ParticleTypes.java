// Stand-in for Minecraft's ParticleTypes (not served here): only what Draconic Next calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import java.util.function.Function;

// The vanilla particle types the mod names, registered in BuiltInRegistries.PARTICLE_TYPE.
public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack");
    public static final ParticleType<ColorParticleOption> FLASH = register("flash",
            type -> Codec.INT.fieldOf("color").xmap(c -> ColorParticleOption.create(type, c), ColorParticleOption::color),
            type -> ByteBufCodecs.INT.map(c -> ColorParticleOption.create(type, c), ColorParticleOption::color));
    /**
     * Neither codec checks or clamps the scale, whereas Minecraft keeps the dust scale between
     * 0.01 and 4.
     */
    public static final ParticleType<DustParticleOptions> DUST = register("dust",
            type -> RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.INT.fieldOf("color").forGetter(DustParticleOptions::color),
                    Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::scale)
            ).apply(i, DustParticleOptions::new)),
            type -> StreamCodec.composite(
                    ByteBufCodecs.INT, DustParticleOptions::color,
                    ByteBufCodecs.FLOAT, DustParticleOptions::scale,
                    DustParticleOptions::new));

    private ParticleTypes() {}

    /**
     * Every simple type gets false for its override-limiter flag, even explosion_emitter, which
     * Minecraft registers with true.
     */
    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType(false));
    }

    private static <T extends ParticleOptions> ParticleType<T> register(String name, Function<ParticleType<T>, MapCodec<T>> codec,
                                                                        Function<ParticleType<T>, StreamCodec<? super RegistryFriendlyByteBuf, T>> stream) {
        ParticleType<T> type = new ParticleType<>(false) {
            private final MapCodec<T> mapCodec = codec.apply(this);
            private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec = stream.apply(this);

            @Override
            public MapCodec<T> codec() {
                return mapCodec;
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                return streamCodec;
            }
        };
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}

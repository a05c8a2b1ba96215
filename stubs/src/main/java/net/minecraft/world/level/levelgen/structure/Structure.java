// Stand-in for Minecraft's Structure (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A structure kind: where it would start in a chunk (findGenerationPoint); no generation engine runs it here. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public StructureSettings settings() { return settings; }

    public GenerationStep.Decoration step() { return settings.step(); }

    /** Where the structure starts in the context's chunk, if it does. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return findGenerationPoint(context); }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The settings shared by all structures; only the generation step here. */
    public record StructureSettings(GenerationStep.Decoration step) {
        public static final MapCodec<StructureSettings> CODEC =
                MapCodec.unit(() -> new StructureSettings(GenerationStep.Decoration.SURFACE_STRUCTURES));
    }

    /** The chunk being considered, the world seed, and a random seeded for that chunk. */
    public record GenerationContext(ChunkPos chunkPos, long seed, WorldgenRandom random) {
        public GenerationContext(ChunkPos chunkPos, long seed) {
            this(chunkPos, seed, seeded(chunkPos, seed));
        }

        private static WorldgenRandom seeded(ChunkPos chunkPos, long seed) {
            WorldgenRandom random = new WorldgenRandom(0L);
            random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
            return random;
        }
    }

    /** A start position and how to lay out the pieces from there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}

/*
 * Decides, chunk by chunk, whether an ender comet starts there and plans it. The config switches,
 * the rules' cometAllowed check and a rarity roll must all pass. Then a height and a chunk-centred
 * head position are chosen, and the nearest chaos island, if any, is handed to the rules as the
 * comet's target. The result is a stub that adds one EnderCometPiece.
 */
package net.calvolor.draconicnext.common.world;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;

public final class EnderCometStructure extends Structure {
    public static final MapCodec<EnderCometStructure> CODEC = simpleCodec(EnderCometStructure::new);

    public EnderCometStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        DEConfig.World config = DraconicNext.config().world();
        if (!config.worldGenEnabled() || !config.generateEnderComets()) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        WorldgenRules rules = DraconicNext.core().worldgenRules();
        long seed = context.seed();
        if (!rules.cometAllowed(seed, chunk.getMinBlockX(), chunk.getMinBlockZ(), config.chaosIslandSeparation(), config.chaosIslandSize())) {
            return Optional.empty();
        }
        WorldgenRandom random = context.random();
        // A rarity of N gives a 1-in-N chance, so a rarity of 20 gives 5%. Values below 1 are
        // clamped to 1, which always passes.
        if (random.nextInt(Math.max(1, config.cometRarity())) != 0) {
            return Optional.empty();
        }
        // The head height falls between 40 and 189. The random draws come in a fixed order
        // (rarity, then height, then the plan seed), so reordering them changes which comets a
        // given world seed produces.
        int y = 40 + random.nextInt(150);
        // Offset 8 puts the head at the middle of the chunk's 16-block span.
        int centerX = chunk.getMinBlockX() + 8;
        int centerZ = chunk.getMinBlockZ() + 8;
        Optional<WorldgenRules.IslandSite> target = rules.nearestChaosIsland(
                seed, centerX, centerZ, config.chaosIslandSeparation(), config.chaosIslandSize());
        WorldgenRules.CometPlan plan = rules.planComet(random.nextLong(), centerX, y, centerZ, target);
        return Optional.of(new Structure.GenerationStub(
                new BlockPos(centerX, y, centerZ), builder -> builder.addPiece(new EnderCometPiece(plan))));
    }

    @Override
    public StructureType<?> type() {
        return WorldContent.ENDER_COMET_TYPE;
    }
}

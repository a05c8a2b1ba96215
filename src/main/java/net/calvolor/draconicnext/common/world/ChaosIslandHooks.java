package net.calvolor.draconicnext.common.world;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;

import org.jspecify.annotations.Nullable;

/** Hooks and queries around chaos-island worldgen. */
public final class ChaosIslandHooks {

    /**
     * Volatile, so a hook set from any thread is seen on the server thread. The no-op default
     * means callers never check for null.
     */
    private static volatile BiConsumer<ServerLevel, BlockPos> islandGenerated = (level, center) -> { };

    private ChaosIslandHooks() {}

    /** Sets the callback run on the server thread after an island centre is generated; the default is a no-op. */
    public static void setIslandGenerated(final BiConsumer<ServerLevel, BlockPos> hook) {
        // Null is rejected. Reset to a no-op by passing an empty lambda.
        islandGenerated = Objects.requireNonNull(hook);
    }

    static void islandGenerated(final ServerLevel level, final BlockPos center) {
        islandGenerated.accept(level, center);
    }

    /**
     * This is the same Y that generation uses for the island centre and crystal.
     */
    public static int islandY() {
        return DraconicNext.core().worldgenRules().chaosIslandY(
                DraconicNext.config().world().chaosIslandYOffset());
    }

    /**
     * Same world-seeded site selection used by generation.
     * Returns the island centre, or {@code null} when no site is found.
     */
    public static @Nullable BlockPos nearestIsland(
            final long worldSeed, final int blockX, final int blockZ) {
        final DEConfig.World world = DraconicNext.config().world();
        return DraconicNext.core()
                .worldgenRules()
                .nearestChaosIsland(
                        worldSeed,
                        blockX,
                        blockZ,
                        world.chaosIslandSeparation(),
                        world.chaosIslandSize())
                .map(site -> new BlockPos(site.x(), islandY(), site.z()))
                .orElse(null);
    }
}

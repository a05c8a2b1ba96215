// Stand-in for Minecraft's EndSpikeFeature (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** The End's obsidian spikes: ten in a ring of radius 42 around the origin (nothing is generated here). */
public final class EndSpikeFeature {
    private static final List<EndSpike> SPIKES = ring();

    private EndSpikeFeature() {}

    private static List<EndSpike> ring() {
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            int x = (int) Math.floor(42.0 * Math.cos(angle));
            int z = (int) Math.floor(42.0 * Math.sin(angle));
            spikes.add(new EndSpike(x, z, 2 + i / 3, 76 + i * 3, i == 1 || i == 2));
        }
        return List.copyOf(spikes);
    }

    /**
     * The level is ignored and the ring is fixed; Minecraft shuffles which spike gets which
     * radius, height and guard using the level's seed.
     */
    public static List<EndSpike> getSpikesForLevel(ServerLevel level) { return SPIKES; }

    public static final class EndSpike {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final boolean guarded;
        private final AABB topBoundingBox;

        public EndSpike(int centerX, int centerZ, int radius, int height, boolean guarded) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.height = height;
            this.guarded = guarded;
            this.topBoundingBox = new AABB(centerX - radius, -64, centerZ - radius, centerX + radius, 320, centerZ + radius);
        }

        public int getCenterX() { return centerX; }

        public int getCenterZ() { return centerZ; }

        public int getRadius() { return radius; }

        public int getHeight() { return height; }

        public boolean isGuarded() { return guarded; }

        /** The column of the spike, where its crystal stands. */
        public AABB getTopBoundingBox() { return topBoundingBox; }
    }
}

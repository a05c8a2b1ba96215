// Stand-in for Minecraft's DeltaTracker (not served here): only what Draconic Next calls.
package net.minecraft.client;

/** How far the client is between two ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Timer();

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    float getGameTimeDeltaTicks();

    /** A delta tracker whose partial tick is set by its owner. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }
    }
}

// Stand-in for Minecraft's DragonFlightHistory (not served here): the last 64 heights and yaws of a flying body.
package net.minecraft.world.entity.boss.enderdragon;

import java.util.Arrays;

public class DragonFlightHistory {
    private static final int LENGTH = 64;
    private final Sample[] samples = new Sample[LENGTH];
    private int head = -1;

    public DragonFlightHistory() {
        Arrays.fill(samples, new Sample(0.0, 0.0F));
    }

    public void copyFrom(DragonFlightHistory other) {
        System.arraycopy(other.samples, 0, samples, 0, LENGTH);
        head = other.head;
    }

    public void record(double y, float yRot) {
        Sample sample = new Sample(y, yRot);
        if (head < 0) Arrays.fill(samples, sample);
        if (++head == LENGTH) head = 0;
        samples[head] = sample;
    }

    /** The sample from `delay` records ago (0: the latest). */
    public Sample get(int delay) {
        return samples[Math.floorMod(head - delay, LENGTH)];
    }

    public Sample get(int delay, float partialTick) {
        Sample now = get(delay);
        Sample before = get(delay + 1);
        // Yaw blends linearly here, unlike Minecraft, which wraps it the short way round.
        return new Sample(before.y + (now.y - before.y) * partialTick, before.yRot + (now.yRot - before.yRot) * partialTick);
    }

    public record Sample(double y, float yRot) {
    }
}

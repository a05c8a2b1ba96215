/*
 * Holds per-crystal visual state on the client. Each tick call brings link and receiver levels one
 * step closer to the given 0-15 targets. It also ages sparks and, on every second tick, may spawn
 * new sparks toward receivers. Renderers read the eased levels, the live spark list and a fixed
 * per-position phase.
 */
package net.calvolor.draconicnext.common.wireless;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;

/** Client-side eased flow levels and spark particles for a crystal's links and receivers. */
public final class CrystalEffects {
    /**
     * Each tick closes 15% of the gap to the target. From 0 toward 1.0 the level goes 0.15, then
     * 0.2775, and so on.
     */
    private static final float EASING = 0.15F;
    /**
     * Limits live sparks per receiver index, not per crystal.
     */
    private static final int MAX_SPARKS_PER_DEVICE = 24;

    public final int phase;

    private float[] linkPower = new float[0];
    private float[] receiverPower = new float[0];
    private final List<Spark> sparks = new ArrayList<>();
    private int age;

    public CrystalEffects(long position) {
        long salt = -7046029254386353131L;
        // Multiplies the packed position by a fixed constant and keeps the bits from 40 upward, so
        // nearby crystals get different phases. The unsigned shift keeps the value non-negative,
        // so the phase lies in 0..2047.
        phase = (int) Math.floorMod((position * salt) >>> 40, 2048L);
    }

    /**
     * Indices past the current array return 0, so a renderer can ask before the first tick has
     * sized the arrays.
     */
    public float linkPower(int index) {
        return index < this.linkPower.length ? this.linkPower[index] : 0.0F;
    }

    public float receiverPower(int index) {
        return index < this.receiverPower.length ? this.receiverPower[index] : 0.0F;
    }

    /**
     * Returns the live list, and tick changes it in place.
     */
    public List<Spark> sparks() {
        return this.sparks;
    }

    /** Eases towards the given flow levels (0-15) and spawns sparks for receivers with probability equal to their power. */
    public void tick(int[] links, int[] receivers, RandomSource random) {
        this.age++;
        this.linkPower = ease(this.linkPower, links);
        this.receiverPower = ease(this.receiverPower, receivers);
        // Drops sparks whose receiver index no longer exists after the receiver array shrank. The
        // age bump happens only when the receiver check passes, because of short-circuiting.
        this.sparks.removeIf(spark -> spark.receiver >= this.receiverPower.length || ++spark.age >= spark.travel);
        // Spawning runs only on even ages, so at most one spark per receiver appears every two
        // ticks.
        if (this.age % 2 != 0) {
            return;
        }

        int[] counts = new int[this.receiverPower.length];
        for (Spark spark : this.sparks) {
            counts[spark.receiver]++;
        }
        for (int i = 0; i < this.receiverPower.length; i++) {
            float power = this.receiverPower[i];
            // Spawns when a random float falls below the eased power. A receiver at 0.3 spawns on
            // about 30% of eligible ticks.
            if (power <= random.nextFloat() || counts[i] >= MAX_SPARKS_PER_DEVICE) {
                continue;
            }
            // Stronger flow makes shorter trips. Power 1.0 gives 10..19 ticks and power 0.5 gives
            // 20..29.
            int travel = 10 + (int) ((1.0F - power) * 20.0F) + random.nextInt(10);
            // The three offsets each lie in 0.2..0.8, which keeps sparks away from the edges of
            // the unit cube.
            this.sparks.add(new Spark(i, travel, 0.2F + random.nextFloat() * 0.6F,
                    0.2F + random.nextFloat() * 0.6F, 0.2F + random.nextFloat() * 0.6F));
        }
    }

    private static float[] ease(float[] current, int[] targets) {
        // Reuses the array when the length matches. Otherwise copyOf keeps the values that still
        // fit and fills new entries with 0, so a newly added link eases up from nothing.
        float[] next = current.length == targets.length ? current : Arrays.copyOf(current, targets.length);
        for (int i = 0; i < next.length; i++) {
            // Clamps the target to 0..15 and maps it to 0..1, so 15 becomes 1.0 and a level of 0.4
            // moves to 0.49 in one tick.
            float target = Math.clamp(targets[i], 0, 15) / 15.0F;
            next[i] += (target - next[i]) * EASING;
        }
        return next;
    }

    public static final class Spark {
        public final int receiver;
        public final int travel;
        public final float offsetX;
        public final float offsetY;
        public final float offsetZ;
        public int age;

        Spark(int receiver, int travel, float offsetX, float offsetY, float offsetZ) {
            this.receiver = receiver;
            this.travel = travel;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }
    }
}

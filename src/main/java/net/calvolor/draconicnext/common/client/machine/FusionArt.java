package net.calvolor.draconicnext.common.client.machine;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Paint;

import org.joml.Matrix3x2fStack;

/** Presentation geometry and effects for the Fusion Crafting Core screen. */
public final class FusionArt {
    private FusionArt() {
    }

    public static final int CYAN = 0xFF00FFFF;
    public static final int PURPLE = 0xFFAA00FF;
    public static final int SHADE = 0x40FFFFFF;
    public static final int COLUMN_W = 20;
    public static final int COLUMN_H = 100;
    /** Usable height for slots inside a column. */
    private static final int INSIDE = 98;
    private static final int ROWS = 6;
    /** At most this many columns on each side. */
    private static final int MAX_SIDE = 2;
    /** Second and later column x positions, relative to the first. */
    private static final int PITCH = COLUMN_W - 1;

    /** The column left-x positions for an item count, mirrored on both sides. Does not clamp to the GUI. */
    public static int[] columns(int count, int width, int single, int outer) {
        // Half the items, rounded up, go on each side. Six rows fit a column, so 13 items (7 a
        // side) need two columns a side. A count of 0 still yields one column a side.
        int perSide = (count + 1) / 2;
        int each = Math.clamp((perSide + ROWS - 1) / ROWS, 1, MAX_SIDE);
        int[] xs = new int[each * 2];
        for (int k = 0; k < each; k++) {
            int left = each == 1 ? single : outer + k * PITCH;
            xs[k] = left;
            // Mirror of column k. With width 200 and COLUMN_W 20, a left column at 30 pairs with a
            // right column at 150.
            xs[each * 2 - 1 - k] = width - left - COLUMN_W;
        }
        return xs;
    }

    /**
     * The spot of each input, in item order, dealt across the columns in turn and filling each from the top down. Cumulative rounding keeps
     * the gaps even; when a column's slots do not fit the interior, they overlap evenly from top to bottom.
     */
    public static int[][] spots(int count, int[] columns, int top) {
        int n = columns.length;
        int[][] spots = new int[count][];
        for (int j = 0; j < count; j++) {
            int column = j % n;
            // Earlier columns take the extra item. With 7 items over 2 columns, column 0 holds 4
            // and column 1 holds 3.
            int rows = (count - column + n - 1) / n; // height of this column, >= 1
            spots[j] = new int[]{ columns[column] + 2, top + 1 + row(j / n, rows) };
        }
        return spots;
    }

    /** The y offset of row {@code row} (0 at the top) when a column holds {@code rows} slots. */
    private static int row(int row, int rows) {
        if (rows * 16 <= INSIDE) { // slack left over: cumulative rounding keeps the gaps even
            // With 4 slots there are 34 px of slack, split into 5 gaps of 6.8. The rows land at 7,
            // 30, 52 and 75.
            return Math.round((INSIDE - rows * 16) / (rows + 1f) * (row + 1) + 16 * row);
        }
        // Here rows is at least 7, so the divisor is never zero. The top slot sits at 0 and the
        // bottom at 82, filling the interior exactly.
        return Math.round(row * (INSIDE - 16) / (float)(rows - 1));
    }

    /** A column box: the given fill with a purple edge. */
    public static void column(GuiGraphicsExtractor g, int x, int y, int fill) {
        Paint.box(g, x, y, COLUMN_W, COLUMN_H, fill, PURPLE);
    }

    /** Sparks streaming from the inputs toward the core. Each input emits on average one spark every 10 ticks at a random moment, so they never pulse together. */
    public static void gather(GuiGraphicsExtractor g, long seed, double time, int[][] spots,
                              int ox, int oy, float cx, float cy) {
        final int life = GATHER_LIFE, speed = GATHER_SPEED;
        long now = (long) Math.floor(time);
        for (int i = 0; i < spots.length; i++)
            // A spark older than its life is retired, so only that window of births needs checking.
            for (long born = now - life + 1; born <= now; born++) {
                // Seeding from (seed, input, birth tick) gives the same spark the same start and
                // target on every frame of its life.
                long hash = mix(seed, i, born);
                // One birth tick in ten emits, which is 1 every 0.5 s at 20 ticks per second.
                if (Math.floorMod(hash, 10) != 0) continue; // ~1 spark / 0.5s
                Random random = new Random(hash);
                float sx = ox + spots[i][0] + random.nextFloat() * 16, sy = oy + spots[i][1] + random.nextFloat() * 16;
                float ty = cy - 20 + random.nextFloat() * 40; // a random height on the core
                spark(g, hash, (float)(time - born), life, speed, sx, sy, cx, ty, -1, false);
            }
    }

    /** Sparks flying from around {@code fromY} to {@code toY} on the core's centre line, in blue. One spawned every tick, each living 21 ticks. */
    public static void fuse(GuiGraphicsExtractor g, long seed, double time, float cx, float fromY, float toY) {
        final int life = FUSE_LIFE, speed = FUSE_SPEED, blue = 0xFF00CCFF;
        long now = (long) Math.floor(time);
        for (long born = now - life + 1; born <= now; born++) {
            // An index of -1 keeps these hashes apart from the gather sparks, which use input
            // indices from 0 up.
            long hash = mix(seed, -1, born);
            Random random = new Random(hash);
            float sx = cx - 8 + random.nextFloat() * 16, sy = fromY - 8 + random.nextFloat() * 16;
            spark(g, hash, (float)(time - born), life, speed, sx, sy, cx, toY, blue, true);
        }
    }

    /**
     * One spark from S toward T at a fixed speed, stopping at T and shrinking over its last ten ticks; with flare it grows to three times
     * its size over its last two. Its frame is picked pseudo-randomly each tick.
     */
    private static void spark(GuiGraphicsExtractor g, long hash, float age, int life, int speed,
                              float sx, float sy, float tx, float ty, int colour, boolean flare) {
        // Births inside the window can still be out of range when time has a fraction, so the age
        // is checked here.
        if (age < 0 || age >= life) return;
        float dx = tx - sx, dy = ty - sy, d = (float)Math.sqrt(dx * dx + dy * dy);
        // Very short paths skip the division and leave the spark at S.
        float travel = d < 0.01f ? 0 : Math.min(speed * age, d) / d; // fraction of the way to T, capped at T
        // Scale falls linearly from 1 to near 0 over the final ten ticks.
        float left = life - age, scale = left < 10 ? left / 10 : 1;
        if (flare && left < 2) scale = 3;               // a final flash at three times the size
        // Whole-tick ages keep the frame steady within a tick. It picks one of five 32 px cells
        // from the 256×256 sheet.
        int frame = (int)Math.floorMod(mix(hash, 7, (long)age), 5L);
        float half = 8 * scale;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(sx + dx * travel - half, sy + dy * travel - half);
        // Scaling the 32 px cell to 2×half sizes the sprite: 16 px at full scale and 48 px during
        // a flare.
        pose.scale(2 * half / 32, 2 * half / 32);
        g.blit(RenderPipelines.GUI_TEXTURED, SPARKS, 0, 0, frame * 32, 32f, 32, 32, 256, 256, colour);
        pose.popMatrix();
    }

    private static final Identifier SPARKS = DraconicNext.id("textures/particle/particles.png");
    private static final int GATHER_LIFE = 12, GATHER_SPEED = 5;
    private static final int FUSE_LIFE = 21, FUSE_SPEED = 3;
    private static final int BOLT = 0x59_A6_E6;

    /** A jagged bolt from (x0,y0) to (x1,y1), with a few short tendrils from the origin.
     * Deterministic in seed. A span under 2px tall draws nothing. */
    public static void bolt(GuiGraphicsExtractor g, long seed, float x0, float y0, float x1, float y1, float charge) {
        Random random = new Random(seed);
        float deflection = charge * 10, length = Math.abs(y1 - y0);
        if (length < 2f) return;
        int points = 5 + random.nextInt(5);
        float lastX = x0, lastY = y0, width = 0.5f + random.nextFloat() * 0.5f;
        for (int i = 1; i < points; i++) {
            float t = (float)i / (points - 1);
            float x = i == points - 1 ? x1 : x0 + (x1 - x0) * t + (random.nextFloat() - 0.5f) * deflection;
            float y = y0 + (y1 - y0) * t;
            segment(g, lastX, lastY, x, y, width);
            lastX = x;
            lastY = y;
        }
        // Two to five short tendrils from the origin toward the far end, jittered by half the deflection.
        int corona = 2 + random.nextInt(4);
        for (int c = 0; c < corona; c++) {
            float reach = length / (2f + random.nextFloat() * 2f);
            float cx = x0, cy = y0;
            int steps = 1 + random.nextInt(3);
            float thin = 0.1f + random.nextFloat() * 0.5f;
            for (int s = 1; s <= steps; s++) {
                float t = (float)s / steps;
                float x = x0 + (random.nextFloat() - 0.5f) * deflection * 0.5f;
                // The guard above makes this denominator at least 2, so the ratio is exactly ±1.
                // Tendrils always head toward the far end.
                float y = y0 + (y1 - y0) / Math.abs(y1 - y0) * reach * t;
                segment(g, cx, cy, x, y, thin);
                cx = x;
                cy = y;
            }
        }
    }

    private static void segment(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float width) {
        Paint.line(g, x0, y0, x1, y1, Paint.alpha(BOLT, 0.35f + 0.5f * width));
        // Only bolts wider than 0.6 get the two faint side lines.
        if (width > 0.6f) {
            Paint.line(g, x0 - 1, y0, x1 - 1, y1, Paint.alpha(BOLT, 0.2f));
            Paint.line(g, x0 + 1, y0, x1 + 1, y1, Paint.alpha(BOLT, 0.2f));
        }
    }

    /** SplitMix64-style hash: mixes {@code a}, {@code b} and {@code c} into one well-spread 64-bit value, with no shared state. Drives this view's randomness. */
    public static long mix(long a, long b, long c) {
        // Every bit of the result depends on all three inputs, so neighbouring tick or index
        // values still give unrelated streams.
        long z = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779F9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}

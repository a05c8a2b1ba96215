/*
 * Produces repeatable gradient noise from a seed. Each integer lattice corner gets a gradient
 * chosen by hashing its coordinates with the mixed seed, and a sample blends the dot products of
 * its cell's corner gradients with quintic fade weights. fbm and ridged sum octaves of the 2D
 * sampler, and fork derives further instances by salting the seed. Results depend only on the seed
 * and coordinates, since the gradient tables are filled once at class load.
 */
package net.calvolor.draconicnext.core.world;

/**
 * Deterministic, immutable gradient noise on an integer lattice.
 * Safe to share between world-generation threads.
 */
final class LatticeNoise {
    private static final double[][] GRADIENTS_2D = new double[16][];
    /**
     * Twelve cube-edge directions with four of them repeated, so a four-bit hash can index all
     * sixteen entries.
     */
    private static final double[][] GRADIENTS_3D = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1},
            {1, 1, 0}, {-1, 1, 0}, {0, -1, 1}, {0, -1, -1}
    };

    static {
        // Fills sixteen unit vectors spaced 22.5 degrees apart around the circle.
        for (int i = 0; i < GRADIENTS_2D.length; i++) {
            double angle = 2 * Math.PI * i / GRADIENTS_2D.length;
            GRADIENTS_2D[i] = new double[]{Math.cos(angle), Math.sin(angle)};
        }
    }

    private final long seed;

    LatticeNoise(long seed) {
        this.seed = mix(seed);
    }

    /** An independent noise derived from this one. */
    LatticeNoise fork(long salt) {
        // The salt is mixed before the XOR, and the constructor mixes the result again, so salts 0
        // and 1 give unrelated noises.
        return new LatticeNoise(seed ^ mix(salt + 0x9E3779B97F4A7C15L));
    }

    /** 2D gradient noise, about [-1, 1]. */
    double noise(double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double n00 = gradient(x0, z0, fx, fz);
        double n10 = gradient(x0 + 1, z0, fx - 1, fz);
        double n01 = gradient(x0, z0 + 1, fx, fz - 1);
        double n11 = gradient(x0 + 1, z0 + 1, fx - 1, fz - 1);
        double u = fade(fx), v = fade(fz);
        // Scaling by the square root of two stretches the 2D output toward [-1, 1], and the clamp
        // cuts off anything beyond it.
        return clamp(Math.sqrt(2) * lerp(v, lerp(u, n00, n10), lerp(u, n01, n11)), -1, 1);
    }

    /** 3D gradient noise, about [-1, 1]. */
    double noise(double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        // plane[0] and plane[1] hold the lower and upper y layers, each blended over x and then z,
        // before the final blend along y.
        double[] plane = new double[2];
        for (int dy = 0; dy <= 1; dy++) {
            double n00 = gradient(x0, y0 + dy, z0, fx, fy - dy, fz);
            double n10 = gradient(x0 + 1, y0 + dy, z0, fx - 1, fy - dy, fz);
            double n01 = gradient(x0, y0 + dy, z0 + 1, fx, fy - dy, fz - 1);
            double n11 = gradient(x0 + 1, y0 + dy, z0 + 1, fx - 1, fy - dy, fz - 1);
            plane[dy] = lerp(w, lerp(u, n00, n10), lerp(u, n01, n11));
        }
        return clamp(lerp(v, plane[0], plane[1]), -1, 1);
    }

    /** Fractal sum of octaves at doubling frequency and halving weight, about [-1, 1]. */
    double fbm(double x, double z, int octaves) {
        double sum = 0, weight = 1, total = 0, frequency = 1;
        for (int octave = 0; octave < octaves; octave++) {
            // The per-octave offsets move each octave off the origin, where every octave would
            // otherwise sample a lattice point and return zero.
            sum += weight * noise(x * frequency + octave * 17.31, z * frequency - octave * 9.73);
            total += weight;
            weight *= 0.5;
            frequency *= 2;
        }
        // With three octaves the weights are 1, 0.5 and 0.25, so the sum is divided by 1.75; zero
        // or negative octaves give 0.
        return total == 0 ? 0 : sum / total;
    }

    /** Ridged fractal: sharp crests where the noise crosses zero, in [0, 1]. */
    double ridged(double x, double z, int octaves) {
        double sum = 0, weight = 1, total = 0, frequency = 1;
        for (int octave = 0; octave < octaves; octave++) {
            // Because noise stays in [-1, 1], ridge lies in [0, 1] and peaks where the noise is
            // zero; squaring sharpens that peak.
            double ridge = 1 - Math.abs(noise(x * frequency + octave * 17.31, z * frequency - octave * 9.73));
            sum += weight * ridge * ridge;
            total += weight;
            weight *= 0.5;
            frequency *= 2;
        }
        return total == 0 ? 0 : sum / total;
    }

    /** SplitMix64 finaliser. */
    static long mix(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A well-mixed hash of a lattice point. */
    static long hash(long seed, int x, int y, int z) {
        long h = mix(seed + x * 0x9E3779B97F4A7C15L);
        h = mix(h + y * 0xC2B2AE3D27D4EB4FL);
        return mix(h + z * 0x165667B19E3779F9L);
    }

    /** Uniform value in [0, 1) for a lattice point. */
    static double unit(long seed, int x, int y, int z) {
        // Keeps the top 53 bits of the hash and scales them by 2^-53, giving a value in [0, 1).
        return (hash(seed, x, y, z) >>> 11) * 0x1.0p-53;
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Hermite step from 0 at {@code edge0} to 1 at {@code edge1}. */
    static double smoothstep(double edge0, double edge1, double x) {
        double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private double gradient(int x, int z, double dx, double dz) {
        // The top four bits of the hash pick one of the sixteen gradients; y is held at 0 for the
        // 2D lattice.
        double[] g = GRADIENTS_2D[(int) (hash(seed, x, 0, z) >>> 60)];
        return g[0] * dx + g[1] * dz;
    }

    private double gradient(int x, int y, int z, double dx, double dy, double dz) {
        double[] g = GRADIENTS_3D[(int) (hash(seed, x, y, z) >>> 60)];
        return g[0] * dx + g[1] * dy + g[2] * dz;
    }

    private static double fade(double t) {
        // This is 6t^5 - 15t^4 + 10t^3, which rises from 0 to 1 with zero first and second
        // derivatives at both ends, so cell borders show no creases.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}

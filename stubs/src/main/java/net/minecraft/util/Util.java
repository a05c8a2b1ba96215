// Stand-in for Minecraft's Util (not served here): only what Draconic Next calls.
package net.minecraft.util;

public final class Util {
    private Util() {}

    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }
}

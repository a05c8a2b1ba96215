// Stand-in for Minecraft's PalettedContainerRO (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** Read access to a cube of values. */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> filter);
}

// Stand-in for Jade's Accessor (not served here): only what Draconic Next calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

// What the player looks at (T: the kind of hit), with the data the server providers wrote for it.
public interface Accessor<T> {
    CompoundTag getServerData();

    /** True when the server runs Jade too, so that server data comes. */
    boolean isServerConnected();
}

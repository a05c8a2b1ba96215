// Stand-in for Jade's IServerDataProvider (not served here): only what Draconic Next implements.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

// Runs on the server for the looked-at object: writes what the client's tooltip shows into the data tag.
public interface IServerDataProvider<T> {
    Identifier getUid();

    void appendServerData(CompoundTag data, T accessor);
}

// Stand-in for Minecraft's IdMap (not served here): values with numeric ids (what ByteBufCodecs.idMapper reads).
package net.minecraft.core;

public interface IdMap<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);
}

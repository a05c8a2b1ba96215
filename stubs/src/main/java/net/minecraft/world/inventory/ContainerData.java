// Stand-in for Minecraft's ContainerData (not served here): only what Draconic Next calls.
package net.minecraft.world.inventory;

/** Numbered int values a menu keeps in step with its client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

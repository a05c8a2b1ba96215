// Stand-in for Minecraft's StructureManager (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

/** Access to the structures of a generating level; nothing is asked of it here. */
public class StructureManager {
}

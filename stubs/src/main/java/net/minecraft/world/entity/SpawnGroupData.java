// Stand-in for Minecraft's SpawnGroupData (not served here): only what Draconic Next calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}

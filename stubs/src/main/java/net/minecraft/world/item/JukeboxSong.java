// Stand-in for Minecraft's JukeboxSong (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

public class JukeboxSong {
}

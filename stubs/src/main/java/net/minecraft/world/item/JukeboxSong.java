// Stand-in for Minecraft's JukeboxSong (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class JukeboxSong {
    // A data pack's jukebox_song/*.json: a new song (none of its fields are modelled).
    public static final Codec<JukeboxSong> DIRECT_CODEC = MapCodec.unit(JukeboxSong::new).codec();
}

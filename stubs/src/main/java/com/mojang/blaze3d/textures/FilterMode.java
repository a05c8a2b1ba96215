// Stand-in for Minecraft's FilterMode (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}

// Stand-in for Minecraft's ColorTargetState (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}

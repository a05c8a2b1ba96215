// Stand-in for Minecraft's StructurePieceSerializationContext (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

/** What a piece may need while being saved or loaded. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}

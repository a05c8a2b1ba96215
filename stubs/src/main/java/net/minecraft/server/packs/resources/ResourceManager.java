// Stand-in for Minecraft's ResourceManager (not served here): finds resources by identifier.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.Optional;

@FunctionalInterface
public interface ResourceManager {
    ResourceManager EMPTY = id -> Optional.empty();

    Optional<Resource> getResource(Identifier id);
}

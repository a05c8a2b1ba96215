// Stand-in for Fabric's ResourceLoader (not served here): the reload listeners of each pack type, kept for the host.
package net.fabricmc.fabric.api.resource.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final PackType type;
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader(PackType type) {
        this.type = type;
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ResourceLoader::new);
    }

    /** Adds a listener told on each reload of this pack type's resources; ids are unique. */
    public synchronized void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered for " + type);
        }
    }

    /** The listeners in order of registration. */
    public synchronized Map<Identifier, ResourceManagerReloadListener> reloadListeners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(listeners));
    }
}

// Stand-in for Fabric's FabricLoader (not served here): the mods found (every fabric.mod.json on the class path, plus
// those the stand-in host adds), their entrypoints, the game and config directories and the side.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private volatile EnvType environment = EnvType.SERVER;
    private final Set<String> addedMods = new LinkedHashSet<>();
    private Map<String, JsonObject> metadata; // mod id -> its fabric.mod.json, read on first use
    private final Map<String, Object> entrypointInstances = new HashMap<>(); // one instance per class

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The game directory's config folder, made if missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    /** True for a mod (or a mod id it provides) found in a fabric.mod.json or added by the host, and for "java", "minecraft", "fabricloader". */
    public synchronized boolean isModLoaded(String id) {
        if (id.equals("java") || id.equals("minecraft") || id.equals("fabricloader") || addedMods.contains(id)) {
            return true;
        }
        for (JsonObject mod : metadata().values()) {
            if (mod.has("provides") && mod.getAsJsonArray("provides").contains(new com.google.gson.JsonPrimitive(id))) {
                return true;
            }
        }
        return metadata().containsKey(id);
    }

    /**
     * The entrypoints of every mod for the key (e.g. "main", "client"), in the order of the mods found: each a class
     * name (or {"value": name}) made with its no-argument constructor; a class named twice gives one instance.
     */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject mod : metadata().values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement element : entrypoints.getAsJsonArray(key)) {
                String className = element.isJsonObject()
                        ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                Object instance = entrypointInstances.computeIfAbsent(className, FabricLoader::instantiate);
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    // ---- set by the stand-in host

    public void setGameDir(Path dir) {
        this.gameDir = dir.toAbsolutePath();
    }

    public void setEnvironmentType(EnvType type) {
        this.environment = type;
    }

    /** Counts the mod as loaded although no fabric.mod.json of it is on the class path. */
    public synchronized void addMod(String id) {
        addedMods.add(id);
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    private Map<String, JsonObject> metadata() {
        if (metadata == null) {
            Map<String, JsonObject> found = new LinkedHashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = FabricLoader.class.getClassLoader();
                Enumeration<URL> urls = loader.getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                        found.putIfAbsent(mod.get("id").getAsString(), mod);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read fabric.mod.json", e);
            }
            metadata = found;
        }
        return metadata;
    }
}

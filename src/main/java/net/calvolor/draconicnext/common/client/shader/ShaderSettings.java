package net.calvolor.draconicnext.common.client.shader;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Client-side shader override switches, read lazily from
 * {@code config/draconicnext-client.json} and re-read after {@link #reload()}. Shaders can be
 * turned off globally or per effect, which substitutes the plain non-shader path.
 */
public final class ShaderSettings {

    /**
     * The order here fixes each switch's index in values and in the defaults below; reordering it
     * reassigns every accessor.
     */
    private static final String[] KEYS = {"useShaders", "useCrystalShaders", "useReactorBeamShaders",
            "reactorCameraShake", "reactorFlashes"};

    private static final String COMMENT = "useShaders: false replaces every Draconic Next shader effect "
            + "with its plain non-shader fallback. useCrystalShaders / useReactorBeamShaders: disable only the "
            + "energy crystal or reactor beam shaders. reactorCameraShake: false stops the camera shake of a "
            + "collapsing reactor. reactorFlashes: false softens the reactor detonation flash, the white sky "
            + "and the flickering sky glitches into slow fades. Reload resources (F3+T) to apply.";

    // master, crystal, reactor beam, reactor camera shake, reactor flashes
    private static boolean[] values;

    private ShaderSettings() {}

    /** Whether shaders run at all; false substitutes every effect with its plain fallback. */
    public static boolean useShaders() {
        return get()[0];
    }

    /** Whether the energy crystal shader is drawn; also requires {@link #useShaders()}. */
    public static boolean useCrystalShaders() {
        return get()[0] && get()[1];
    }

    /** Whether the reactor beam shaders run; also requires {@link #useShaders()}. */
    public static boolean useReactorBeamShaders() {
        return get()[0] && get()[2];
    }

    /** Whether a collapsing reactor shakes the camera. */
    public static boolean reactorCameraShake() {
        return get()[3];
    }

    /** Whether the reactor detonation flash and sky glitches flash sharply rather than fade. */
    public static boolean reactorFlashes() {
        return get()[4];
    }

    private static boolean[] get() {
        // Loaded on first use; after reload() the next read parses the file again.
        if (values == null) {
            values = load();
        }
        return values;
    }

    static void reload() {
        values = null;
    }

    private static boolean[] load() {
        // Every switch defaults to true, so an absent file or key leaves all effects on.
        boolean[] loaded = {true, true, true, true, true};
        Path file = DraconicNext.platform().configDirectory().resolve("draconicnext-client.json");
        try {
            JsonObject json = Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            boolean missing = false;
            for (int i = 0; i < KEYS.length; i++) {
                if (json.has(KEYS[i])) {
                    // A non-boolean value throws here. Switches read before it keep their parsed
                    // values and later ones stay true.
                    loaded[i] = json.get(KEYS[i]).getAsBoolean();
                } else {
                    json.addProperty(KEYS[i], loaded[i]);
                    missing = true;
                }
            }
            // mend the file with any absent switch, preserving everything already there
            if (missing) {
                // The explanation key is written only when a switch was added, so an already
                // complete file is never rewritten.
                json.addProperty("_shaderComment", COMMENT);
                Files.createDirectories(file.getParent());
                Files.writeString(file,
                        new GsonBuilder().setPrettyPrinting().create().toJson(json) + System.lineSeparator(),
                        StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure lands here: an unreadable file, JSON that is not an object, a bad value,
            // or a failed write. The file is then left as it was.
            LogUtils.getLogger().warn("Invalid Draconic Next shader settings in {}, using defaults: {}",
                    file, e.toString());
        }
        return loaded;
    }
}

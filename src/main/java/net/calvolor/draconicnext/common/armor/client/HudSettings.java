package net.calvolor.draconicnext.common.armor.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Where each HUD sits and how big it draws, kept in its own client-only file.
 * Everything is validated and clamped on read.
 */
public final class HudSettings {

    /** File name: {@code config/draconicnext-client.json}. */
    public static final String FILE_NAME = "draconicnext-client.json";

    /** JSON key of the values array. */
    private static final String KEY = "hudSettings";

    /** Allowed HUD scale range, percent. */
    public static final int MIN_SCALE = 30;
    public static final int MAX_SCALE = 300;

    /** Number of fade modes. */
    public static final int FADE_MODES = 5;

    /**
     * This is null until the first get(), which loads it from disk.
     */
    private static HudSettings current;

    // Position in thousandths of the screen per axis.
    public int infoX = 996;
    public int infoY = 825;
    public int armorX = 69;
    public int armorY = 907;
    // Percent
    public int infoScale = 90;
    public int armorScale = 100;
    // Fade mode, see restingOpacity.
    public int infoFade = 3;
    public int armorFade = 0;
    public boolean armorRotated = true;
    public boolean armorNumbers = true;

    // Whether each HUD is shown.
    public boolean infoShown = true;
    public boolean armorShown = true;

    private HudSettings() {}

    /** The live settings, loaded from disk on first use. */
    public static HudSettings get() {
        if (current == null) current = load();
        return current;
    }

    /** Resting opacity for a fade mode: linear from full to invisible. */
    public static float restingOpacity(int mode) {
        // Each mode step removes 0.25 opacity. Mode 0 gives 1.0, 2 gives 0.5 and 4 gives 0.0.
        // Out-of-range modes are clamped first.
        return 1.0F - Math.clamp(mode, 0, FADE_MODES - 1) * 0.25F;
    }

    // The values in save order.
    private int[] pack() {
        // This order is the file format, and unpack reads the same indices. Reordering would
        // misread existing files. Booleans are stored as 1 or 0.
        return new int[] {
            infoX, infoY, armorX, armorY, infoScale, armorScale, infoFade, armorFade,
            armorRotated ? 1 : 0, armorNumbers ? 1 : 0, infoShown ? 1 : 0, armorShown ? 1 : 0
        };
    }

    /**
     * c needs at least 12 entries. Numbers are clamped to their ranges, and any nonzero value
     * counts as true.
     */
    private void unpack(int[] c) {
        infoX = Math.clamp(c[0], 0, 1000);
        infoY = Math.clamp(c[1], 0, 1000);
        armorX = Math.clamp(c[2], 0, 1000);
        armorY = Math.clamp(c[3], 0, 1000);
        infoScale = Math.clamp(c[4], MIN_SCALE, MAX_SCALE);
        armorScale = Math.clamp(c[5], MIN_SCALE, MAX_SCALE);
        infoFade = Math.clamp(c[6], 0, FADE_MODES - 1);
        armorFade = Math.clamp(c[7], 0, FADE_MODES - 1);
        armorRotated = c[8] != 0;
        armorNumbers = c[9] != 0;
        infoShown = c[10] != 0;
        armorShown = c[11] != 0;
    }

    private static Path file() {
        return DraconicNext.platform().configDirectory().resolve(FILE_NAME);
    }

    /** Reads the file as a JSON object, empty when missing or unreadable. */
    private static JsonObject readFile() {
        try {
            Path file = file();
            if (Files.exists(file)) {
                JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // JSON that parses but is not an object is treated like a missing file.
                if (element.isJsonObject()) return element.getAsJsonObject();
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Unreadable Draconic Next client settings, using defaults: {}", e.toString());
        }
        return new JsonObject();
    }

    private static HudSettings load() {
        HudSettings loaded = new HudSettings();
        try {
            var element = readFile().get(KEY);
            if (element instanceof JsonArray tuple) {
                // Packing the defaults gives an array of the expected length. Extra entries in the
                // file are ignored, and fewer than 12 are rejected.
                int[] raw = loaded.pack();
                if (tuple.size() < raw.length) {
                    throw new IllegalArgumentException(KEY + " needs " + raw.length + " numbers");
                }
                // getAsInt throws on a non-numeric entry, which resets the whole layout to
                // defaults.
                for (int i = 0; i < raw.length; i++) raw[i] = tuple.get(i).getAsInt();
                loaded.unpack(raw);
            }
        } catch (Exception e) {
            // Any invalid value resets the whole layout.
            LogUtils.getLogger().warn("Invalid HUD layout, using defaults: {}", e.toString());
            loaded = new HudSettings();
        }
        return loaded;
    }

    /**
     * Saves the live values together with an explanatory comment; any other
     * keys in the file are kept.
     */
    public static void save() {
        // The file is re-read so other keys survive. An unreadable file is replaced by only these
        // keys.
        JsonObject object = readFile();
        JsonArray tuple = new JsonArray();
        // get() loads from disk first if the settings were never read.
        for (int number : get().pack()) tuple.add(number);
        object.addProperty(
                "_comment",
                "Position (thousandths of the screen), scale (%), fade mode, rotation, text and visibility of the tool"
                        + " and armor HUDs. Edit in game: tool config GUI > HUD.");
        object.add(KEY, tuple);
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(
                    file,
                    new GsonBuilder().setPrettyPrinting().create().toJson(object) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failed save is only logged, and the live values stay in memory.
            LogUtils.getLogger().error("Could not save Draconic Next client settings: {}", e.toString());
        }
    }
}

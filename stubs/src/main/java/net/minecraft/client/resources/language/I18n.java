// Stand-in for Minecraft's I18n (not served here): only what Draconic Next calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side translation: known keys from {@link #setTranslations}, else the key itself. */
public final class I18n {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private I18n() {
    }

    public static void setTranslations(Map<String, String> translations) {
        TRANSLATIONS.clear();
        TRANSLATIONS.putAll(translations);
    }

    public static boolean exists(String key) {
        return TRANSLATIONS.containsKey(key);
    }

    public static String get(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        try {
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}

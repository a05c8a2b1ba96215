// Stand-in for Minecraft's StringUtil (not served here): only what Draconic Next calls.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    // Drops the characters that are not allowed in chat: the section sign, control characters and DEL.
    public static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (c != '\u00a7' && c >= ' ' && c != 127) sb.append(c);
        return sb.toString();
    }
}

// Stand-in for Minecraft's FormattedText (not served here): only what Draconic Next calls.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    static FormattedText of(String text) {
        return () -> text;
    }

    // The plain text, without styles.
    String getString();
}

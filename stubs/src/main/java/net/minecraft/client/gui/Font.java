// Stand-in for Minecraft's Font (not served here): only what Draconic Next calls.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A font without glyphs: every text is 0 wide and one line tall. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return 0;
    }

    public int width(FormattedText text) {
        return 0;
    }

    public int width(FormattedCharSequence text) {
        return 0;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text;
    }

    /** One line per text, as nothing has any width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return List.of(FormattedCharSequence.forward(text.getString(), Style.EMPTY));
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * split(text, maxWidth).size();
    }
}

// Stand-in for Minecraft's FormattedCharSequence (not served here): only what Draconic Next calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

// A line of laid-out text: hands its characters with their styles to a sink.
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i++) if (!sink.accept(i, style, text.charAt(i))) return false;
            return true;
        };
    }

    boolean accept(FormattedCharSink sink);
}

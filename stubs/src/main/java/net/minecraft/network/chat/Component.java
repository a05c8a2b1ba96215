// Stand-in for Minecraft's Component (not served here): only what Draconic Next calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

// Chat/GUI text: a literal or a translation key with arguments, a style, and appended siblings.
public interface Component extends Message, FormattedText {
    static MutableComponent literal(String text) {
        return MutableComponent.create(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    // The literal text, or the translated text, of this component alone (no siblings).
    String contentString();

    /**
     * Copies each sibling; Minecraft's copy keeps the same sibling objects.
     */
    default MutableComponent copy() {
        MutableComponent out = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) out.append(sibling.copy());
        return out;
    }

    MutableComponent plainCopy();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }
}

// Stand-in for Minecraft's CharacterEvent (not served here): only what Draconic Next calls.
package net.minecraft.client.input;

/** A typed character (a code point) with modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}

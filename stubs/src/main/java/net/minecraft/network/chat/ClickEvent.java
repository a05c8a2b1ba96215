// Stand-in for Minecraft's ClickEvent (not served here): only what Draconic Next calls.
package net.minecraft.network.chat;

public interface ClickEvent {
    record SuggestCommand(String command) implements ClickEvent {
    }
}

// Stand-in for Minecraft's ChatScreen (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

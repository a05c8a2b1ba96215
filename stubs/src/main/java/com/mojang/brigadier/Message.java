// Stand-in for Brigadier's Message (not served here): text of a command message (Minecraft's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

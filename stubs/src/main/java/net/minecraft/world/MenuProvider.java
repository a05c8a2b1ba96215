// Stand-in for Minecraft's MenuProvider (not served here): only what Draconic Next calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** What Player.openMenu is given: a title and a way to build the menu. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}

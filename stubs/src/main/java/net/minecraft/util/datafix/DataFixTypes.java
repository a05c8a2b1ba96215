// Stand-in for Minecraft's DataFixTypes (not served here): only what Draconic Next calls.
package net.minecraft.util.datafix;

// What kind of saved data a file holds (no data fixing is done here).
public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}

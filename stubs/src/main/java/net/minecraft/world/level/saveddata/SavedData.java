// Stand-in for Minecraft's SavedData (not served here): only what Draconic Next calls.
package net.minecraft.world.level.saveddata;

/** Data kept with a level and written when dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }
}

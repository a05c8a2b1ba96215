// Stand-in for Minecraft's SyncedDataHolder (not served here): what owns a SynchedEntityData (an entity) and is told
// when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}

// Stand-in for Fabric's ServerLifecycleEvents (not served here): only what Draconic Next calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

public final class ServerLifecycleEvents {
    /** Fired by the server (host) for each player that is sent the data packs' contents: on joining (joined true) and after a reload. */
    public static final Event<SyncDataPackContents> SYNC_DATA_PACK_CONTENTS = EventFactory.createArrayBacked(
            SyncDataPackContents.class,
            callbacks -> (player, joined) -> {
                for (SyncDataPackContents callback : callbacks) {
                    callback.onSyncDataPackContents(player, joined);
                }
            });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface SyncDataPackContents {
        void onSyncDataPackContents(ServerPlayer player, boolean joined);
    }
}

// Stand-in for NeoForge's IPayloadContext (not served here): where a received payload is handled.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The player that sent the payload (on the server), or the local player (on the client). */
    Player player();
}

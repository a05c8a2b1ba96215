// Stand-in for Minecraft's ServerChunkCache (not served here): the server's chunk source; keeps the chunk tickets
// the mod adds and removes (every chunk is loaded anyway).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final Map<ChunkPos, List<Ticket>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(pos, p -> new ArrayList<>()).add(new Ticket(type, radius));
    }

    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> at = tickets.get(pos);
        if (at == null) return;
        at.remove(new Ticket(type, radius));
        if (at.isEmpty()) tickets.remove(pos);
    }

    /** The tickets held at a chunk (a copy). */
    public synchronized List<Ticket> getTickets(ChunkPos pos) {
        return List.copyOf(tickets.getOrDefault(pos, List.of()));
    }

    public RandomState randomState() {
        return RandomState.EMPTY;
    }

    public record Ticket(TicketType type, int radius) {
    }
}

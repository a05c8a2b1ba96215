package net.calvolor.draconicnext.common.transport;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Client-side cache of server-resolved bound-pair tooltip info.
 */
public final class BoundLinkCache {

    /** Sends a lookup request for a link id to the server. Null until assigned. */
    public static volatile Consumer<String> requester;

    private static final Map<String, BoundLinkInfoPayload> KNOWN = new ConcurrentHashMap<>();
    private static final Map<String, Long> REQUESTED = new ConcurrentHashMap<>();

    private BoundLinkCache() {}

    /** Called by the packet handler when the server's reply arrives. */
    public static void accept(BoundLinkInfoPayload info) {
        // Replies overwrite older info for the same link id.
        KNOWN.put(info.linkId(), info);
    }

    /**
     * Tooltip line for the partner of a bound half. Requests fresh info from the
     * server at most every two seconds per link and answers from the cache.
     */
    public static Component describe(String partnerId) {
        var send = requester;
        long now = System.currentTimeMillis();
        // With no requester assigned, nothing is sent and only the cache answers. An id never
        // requested counts as time 0, so its first lookup always sends a request.
        if (send != null && now - REQUESTED.getOrDefault(partnerId, 0L) > 2000L) {
            // Once more than 128 ids are tracked, both maps are cleared. Tooltips then show
            // unknown until fresh replies arrive.
            if (REQUESTED.size() > 128) {
                REQUESTED.clear();
                KNOWN.clear();
            }
            REQUESTED.put(partnerId, now);
            send.accept(partnerId);
        }

        BoundLinkInfoPayload info = KNOWN.get(partnerId);
        // A missing reply and an UNKNOWN reply both render the same unknown-link line.
        if (info == null || info.kind() == BoundLinkInfoPayload.UNKNOWN) {
            return Component.translatable("info.de.bound_dislocator.bound_to")
                    .append(": ")
                    .append(Component.translatable("info.de.bound_dislocator.unknown_link"))
                    .withStyle(ChatFormatting.BLUE);
        } else if (info.kind() == BoundLinkInfoPayload.PLAYER) {
            return Component.translatable("info.de.bound_dislocator.in_player_inventory").withStyle(ChatFormatting.BLUE);
        } else {
            return Component.translatable("info.de.bound_dislocator.bound_to")
                    .append(String.format(Locale.ROOT, ": %d, %d, %d (%s)",
                            info.pos().getX(), info.pos().getY(), info.pos().getZ(), info.dimension()))
                    .withStyle(ChatFormatting.BLUE);
        }
    }
}

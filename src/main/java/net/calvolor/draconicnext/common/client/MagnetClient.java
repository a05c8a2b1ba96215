package net.calvolor.draconicnext.common.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.MagnetTogglePayload;

/**
 * The magnet toggle keybind: the client only sends a payload, the server does the toggling.
 */
final class MagnetClient {
    /** Asks the server to toggle the dislocator magnet; unbound by default. */
    static final KeyMapping TOGGLE = new KeyMapping("key.draconicnext.toggleDislocator", InputConstants.UNKNOWN.getValue(), DEClientSetup.KEYS);

    /**
     * Holds only static members and is never instantiated.
     */
    private MagnetClient() {
    }

    static void register(ClientRegistrar registrar) {
        // The mapping must be registered before the tick can see its presses.
        registrar.keyMapping(TOGGLE);
        registrar.clientTick(() -> {
            // One payload per queued press.
            while (TOGGLE.consumeClick()) {
                // The payload carries no state, so the client never needs to know whether the
                // magnet is on.
                DraconicNext.platform().sendToServer(new MagnetTogglePayload());
            }
        });
    }
}

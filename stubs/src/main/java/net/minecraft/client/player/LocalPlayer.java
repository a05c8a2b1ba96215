// Stand-in for Minecraft's LocalPlayer (not served here): only what Draconic Next calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;

/** The player at this client; closing its menu closes the server's. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the menu here and tells the server, which closes its menu of that id. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        ServerPlayer server = ClientPlayNetworking.connectedPlayer();
        if (containerMenu != inventoryMenu && server != null && server.getServer() != null) {
            server.getServer().execute(() -> {
                if (server.containerMenu.containerId == id) server.closeContainer();
            });
        }
        super.closeContainer();
    }
}

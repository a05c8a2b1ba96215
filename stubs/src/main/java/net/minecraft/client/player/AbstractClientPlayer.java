// Stand-in for Minecraft's AbstractClientPlayer (not served here): only what Draconic Next calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /** The field of view factor from the player's state (1 here: no speed or item zoom is modelled). */
    public float getFieldOfViewModifier(boolean firstPerson, float effectScale) {
        return 1.0F;
    }
}

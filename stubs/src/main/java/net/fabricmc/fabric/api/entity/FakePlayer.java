// Stand-in for Fabric's FakePlayer (not served here): a server player without a client, one per level and profile.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FakePlayer extends ServerPlayer {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new WeakHashMap<>();

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    /** The fake player of the profile in the level, made on first request. */
    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        synchronized (PLAYERS) {
            return PLAYERS.computeIfAbsent(level, key -> new HashMap<>())
                    .computeIfAbsent(profile, key -> new FakePlayer(level, profile));
        }
    }
}

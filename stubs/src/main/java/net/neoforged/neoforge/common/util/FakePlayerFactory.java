// Stand-in for NeoForge's FakePlayerFactory (not served here): one client-less server player per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, ServerPlayer>> PLAYERS = new WeakHashMap<>();

    private FakePlayerFactory() {
    }

    /** The fake player of the profile in the level, made on first request. */
    public static ServerPlayer get(ServerLevel level, GameProfile profile) {
        synchronized (PLAYERS) {
            return PLAYERS.computeIfAbsent(level, key -> new HashMap<>())
                    .computeIfAbsent(profile, key -> new ServerPlayer(level.getServer(), level, profile));
        }
    }
}

package net.calvolor.draconicnext.fabric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.standin.StandinLauncher;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod started once per test JVM, as the start command starts it (Surefire runs the JVM with the stand-in host's
 * agent, as a client, so a local player has joined). Tests of the mod's jobs share it: each uses its own part of the
 * world.
 */
public final class TestServer {
    private static Path gameDir;
    private static StandinServer server;

    private TestServer() {
    }

    /**
     * Synchronized so that only one server is ever started in the JVM. Later calls return the same
     * instance.
     */
    public static synchronized StandinServer get() {
        if (server == null) {
            try {
                gameDir = Files.createTempDirectory("draconicnext-game");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server = StandinLauncher.launch(gameDir);
        }
        return server;
    }

    public static Path gameDir() {
        get();
        return gameDir;
    }

    /** The local client's player. */
    public static ServerPlayer player() {
        // Relies on the local client's player having joined. An empty player list would throw
        // here.
        return get().getPlayerList().getPlayers().getFirst();
    }

    /** Runs the server for the given number of ticks. */
    public static void tick(int ticks) {
        // The time supplier always answers true, so each tick runs in full.
        for (int i = 0; i < ticks; i++) get().tickServer(() -> true);
    }
}

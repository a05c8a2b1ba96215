// Stand-in host: the dedicated server's console (not served here): reads command lines from an input stream and runs
// each on the server thread through the registered command tree with all permissions (on a client start, as the local
// player's chat); "stop" (or the input's end) ends the server.
package net.fabricmc.loader.impl.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class StandinConsole {
    private StandinConsole() {
    }

    /** Starts the console's reading thread. */
    public static Thread start(StandinServer server, InputStream input) {
        Thread thread = new Thread(() -> read(server, input), "Server console handler");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void read(StandinServer server, InputStream input) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String command = line.strip();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                server.schedule(() -> server.consoleLine(command));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            server.schedule(() -> server.halt(false));
        }
    }
}

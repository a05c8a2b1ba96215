// Stand-in host: the dedicated server (Minecraft's DedicatedServer and its main loop, not served here): the overworld,
// the nether and the end, 20 ticks a second, the data packs on the class path and in the game directory's
// world/datapacks/ (StandinDataPacks) loaded at start and on reload, and the Fabric events that the mods registered
// for, fired at their moments. On a client start the local client (StandinClient) ticks after the levels and draws
// a frame.
package net.fabricmc.loader.impl.standin;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class StandinServer extends MinecraftServer {
    public static final long TICK_NANOS = 50_000_000L; // 20 ticks a second

    private int ticks;
    private Minecraft client; // the local client of a client start, else null
    private StandinClient localClient;
    private final StandinDataPacks dataPacks;

    public StandinServer(long seed, Path gameDir) {
        super(new RegistryAccess.Simple(), seed);
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        addLevel(new ServerLevel(this, Level.NETHER));
        addLevel(new ServerLevel(this, Level.END));
        // A reload reads the data packs' tags and recipes anew (first, before the other reload listeners).
        dataPacks = new StandinDataPacks(this, gameDir);
        addReloadListener(ids -> dataPacks.reload());
        // After a data-pack reload every player is sent the new contents.
        addReloadListener(ids -> getPlayerList().getPlayers().forEach(player ->
                ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, false)));
    }

    /** The server starts: the data packs are loaded, then its command tree is built from the registered commands. */
    public void startServer() {
        dataPacks.loadAtStart();
        // The commands are built for DEDICATED even on a client start, where the game's integrated
        // server would use INTEGRATED.
        CommandRegistrationCallback.EVENT.invoker().register(getCommands().getDispatcher(),
                CommandBuildContext.simple(registryAccess()), Commands.CommandSelection.DEDICATED);
    }

    /**
     * A client start: the local client joins as a player in the overworld (it gets its level, player and game mode)
     * and is sent the data packs' contents; its frames draw what the loader registered.
     */
    public ServerPlayer connectLocalClient(StandinClient.Registered registered) {
        client = Minecraft.getInstance();
        ServerPlayer player = new ServerPlayer(this, overworld(), new GameProfile(UUID.nameUUIDFromBytes(new byte[0]), "Player"));
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this, player);
        ClientPlayNetworking.connect(client, player);
        getPlayerList().placeNewPlayer(player);
        localClient = new StandinClient(client, player, registered);
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, true);
        return player;
    }

    /** Runs a console command line with all permissions; replies and errors go to standard output. Returns its result, 0 on error. */
    public int runCommand(String line) {
        return getCommands().performPrefixedCommand(createCommandSourceStack(), line);
    }

    /** A console line: on a client start the local player's chat (see StandinClient.chat), else a command. */
    public void consoleLine(String line) {
        if (localClient != null) localClient.chat(line);
        else runCommand(line);
    }

    @Override
    public int getTickCount() {
        return ticks;
    }

    /** One tick: queued tasks, then each level's tick followed by its END_LEVEL_TICK; then the local client's tick and frame. */
    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        ticks++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        // In the game the client runs its own loop on its own thread; here it ticks on the server
        // thread, once per server tick, after the levels.
        if (client != null) {
            localClient.tick();
            client.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            localClient.frame();
        }
    }

    /** The main loop on the calling thread (which becomes the server thread): 20 ticks a second until halted. */
    public void runServer() throws InterruptedException {
        setRunningThread(Thread.currentThread());
        long next = System.nanoTime();
        while (isRunning()) {
            long deadline = next + TICK_NANOS;
            tickServer(() -> System.nanoTime() < deadline);
            next = Math.max(deadline, System.nanoTime() - 20 * TICK_NANOS); // a server far behind skips ticks
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        runAllTasks();
    }
}

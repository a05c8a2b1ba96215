// Stand-in for Minecraft's MinecraftServer (not served here): the levels by dimension, the player list, the tick count,
// the command tree, the data packs and a queue of tasks. The stand-in host adds the levels and drives tickServer().
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class MinecraftServer implements CommandSource {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final PackRepository packRepository = new PackRepository();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Map<Identifier, LootTable> lootTables = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Consumer<Collection<String>>> reloadListeners = new ArrayList<>();
    private final long seed;
    private Thread serverThread = Thread.currentThread();
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(RegistryAccess registryAccess, long seed) {
        this.registryAccess = registryAccess;
        this.seed = seed;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public long getWorldSeed() {
        return seed;
    }

    public Difficulty getWorldDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    // ---- levels

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Set.copyOf(levels.keySet());
    }

    // ---- players, commands, packs

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: all permissions, at the overworld's origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), Commands.LEVEL_OWNERS, "Server",
                Component.literal("Server"), this, null);
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    /** The server's recipes (every ServerLevel's recipeAccess()), filled by the host from data packs. */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The data packs' loot tables by id (a block's: <namespace>:blocks/<path>), filled by the host at start and on reload. */
    public Map<Identifier, LootTable> lootTables() {
        return lootTables;
    }

    /** What runs when data packs are reloaded (the host registers its reload here). */
    public void addReloadListener(Consumer<Collection<String>> listener) {
        reloadListeners.add(listener);
    }

    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        try {
            packRepository.setSelected(selectedIds);
            for (Consumer<Collection<String>> listener : reloadListeners) listener.accept(selectedIds);
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ---- ticking and tasks

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: queued tasks, then each level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
    }

    /** Sends the levels' time to every client; there are no clients here. */
    public void forceTimeSynchronization() {}

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    /** Makes the calling thread the server thread. */
    public void setRunningThread(Thread thread) {
        this.serverThread = thread;
    }

    /** Runs now on the server thread, else queues for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        running = false;
    }

    // ---- the console as a command source

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}

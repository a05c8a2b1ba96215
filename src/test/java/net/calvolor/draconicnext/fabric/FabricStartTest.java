/*
 * Starts the mod through TestServer and checks what start leaves behind: registry entries in the
 * mod's namespace, network payload types, console commands, applied mixins, world tasks run on
 * ticks and the default config file. Two tests instead start a separate server JVM through
 * StandinLauncher, feed it console input and read its merged output and exit code, to check
 * command answers and that a bad config value stops the start. runStartCommand builds that JVM
 * from this one's executable, agent, class path and a chosen game directory.
 */
package net.calvolor.draconicnext.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.standin.StandinLauncher;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.world.WorldTasks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Starts the mod as the start command does (the stand-in Fabric loader reads fabric.mod.json, the agent applies the
 * mixins, the real entrypoints run; Surefire starts this JVM as a client, so the client mixins apply too).
 */
class FabricStartTest {
    /**
     * Both are set once in start and shared by every test in the class.
     */
    private static Path gameDir;
    private static StandinServer server;

    @BeforeAll
    static void start() {
        server = TestServer.get();
        gameDir = TestServer.gameDir();
    }

    @Test
    void contentIsRegistered() {
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.MENU, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            // Each listed registry must hold at least one entry in the mod's namespace.
            assertTrue(registry.keySet().stream().anyMatch(id -> id.getNamespace().equals(DraconicNext.MOD_ID)),
                    "nothing of the mod in " + registry.key());
        }
        // Both payload lists must be non-empty, or the loops below would pass without checking
        // anything.
        assertFalse(DEPayloads.SERVERBOUND.isEmpty() || DEPayloads.CLIENTBOUND.isEmpty());
        for (DEPayloads.Serverbound<?> payload : DEPayloads.SERVERBOUND) {
            assertNotNull(PayloadTypeRegistry.serverboundPlay().get(payload.type().id()), payload.type().id().toString());
        }
        for (DEPayloads.Clientbound<?> payload : DEPayloads.CLIENTBOUND) {
            assertNotNull(PayloadTypeRegistry.clientboundPlay().get(payload.type().id()), payload.type().id().toString());
        }
        // Each command must be registered as a child of the dispatcher's root.
        for (String command : List.of("de_island", "de_upgrade", "de_blast_scar", "de_guardian")) {
            assertNotNull(server.getCommands().getDispatcher().getRoot().getChild(command), command);
        }
    }

    /** Every class in the packages of the mixin configs that fabric.mod.json lists is a mixin that was applied. */
    @Test
    void everyMixinApplies() throws Exception {
        Set<String> present = new TreeSet<>();
        Set<String> applied = new TreeSet<>();
        JsonObject mod = json("fabric.mod.json");
        // Every mixin config named in fabric.mod.json must be marked required, and its package's
        // directory on the class path is walked for class files.
        for (JsonElement name : mod.getAsJsonArray("mixins")) {
            JsonObject config = json(name.getAsString());
            assertTrue(config.get("required").getAsBoolean(), name.getAsString());
            String pack = config.get("package").getAsString();
            Path dir = Path.of(FabricStartTest.class.getClassLoader().getResource(pack.replace('.', '/')).toURI());
            try (Stream<Path> files = Files.walk(dir)) {
                // Names containing $ are nested classes and are skipped; each remaining relative
                // path becomes a dotted class name under the config's package.
                files.map(file -> dir.relativize(file).toString()).filter(file -> file.endsWith(".class") && !file.contains("$"))
                        .forEach(file -> present.add(pack + "." + file.replace(".class", "").replace('/', '.')));
            }
        }
        // A class counts as applied when Mixin lists it among the mixins for its own name.
        for (String mixin : present) {
            // Mixin records each applied mixin on the mixin's own class info.
            for (IMixinInfo info : Mixins.getMixinsForClass(mixin)) applied.add(info.getClassName());
        }
        // Exactly four mixin configs are listed.
        assertEquals(4, mod.getAsJsonArray("mixins").size());
        assertEquals(present, applied);
    }

    @Test
    void levelTicksRunTheWorldTasks() {
        AtomicInteger runs = new AtomicInteger();
        // The task returns true on its second run; runs staying at 2 after three ticks shows that
        // a task is dropped once it returns true.
        WorldTasks.add(server.getLevel(Level.END), level -> runs.incrementAndGet() == 2);
        server.tickServer(() -> true);
        server.tickServer(() -> true);
        server.tickServer(() -> true);
        assertEquals(2, runs.get());
    }

    @Test
    void missingConfigIsWrittenWithTheDefaults() throws IOException {
        // Start writes the missing config under the game directory's config folder; it must parse
        // back to the defaults, and the running config must equal them too.
        Path file = gameDir.resolve("config").resolve(DEConfig.FILE_NAME);
        assertEquals(DEConfig.DEFAULTS, DEConfig.parse(Files.readString(file)));
        assertEquals(DEConfig.DEFAULTS, DraconicNext.config());
    }

    @Test
    void consoleAnswersCommands() throws Exception {
        // After the Done line, the next line must be the answer to de_island and the one after it
        // the unknown-command reply for de_nonsense; stop ends the process.
        Result result = runStartCommand(Files.createTempDirectory("draconicnext-console"), "de_island\nde_nonsense\nstop\n");
        assertEquals(0, result.exit(), result.output());
        List<String> lines = result.output().lines().toList();
        int done = indexOf(lines, "Done");
        // The answer holds three integers, the first and third possibly negative, followed by more
        // text.
        assertTrue(lines.get(done + 1).matches("Nearest Chaos Island crystal \\(End\\): -?\\d+ \\d+ -?\\d+ .*"), result.output());
        assertTrue(lines.get(done + 2).startsWith("Unknown command"), result.output());
    }

    @Test
    void badConfigValueStopsTheStart() throws Exception {
        Path dir = Files.createTempDirectory("draconicnext-bad");
        Files.createDirectories(dir.resolve("config"));
        // A config holding chaosIslandSize 7 must give a non-zero exit, an output that names the
        // key, and no Done line.
        Files.writeString(dir.resolve("config").resolve(DEConfig.FILE_NAME), "{\"world\": {\"chaosIslandSize\": 7}}");
        Result result = runStartCommand(dir, "stop\n");
        assertNotEquals(0, result.exit());
        assertTrue(result.output().contains("chaosIslandSize"), result.output());
        assertEquals(-1, indexOf(result.output().lines().toList(), "Done"), result.output());
    }

    private record Result(int exit, String output) {
    }

    /** The start command's JVM (this JVM's class path and agent, a server start) fed the console input. */
    private static Result runStartCommand(Path dir, String input) throws Exception {
        // Uses the same Java executable, copies every -javaagent argument so the mixin agent also
        // runs in the child, and sets the server side, the game directory and this JVM's class
        // path.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-Dfabric.side=server", "-Dfabric.gameDir=" + dir, "-cp", System.getProperty("java.class.path"),
                StandinLauncher.class.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing the child's input after writing tells it the console input has ended.
        process.getOutputStream().close();
        // Reads all merged output until the child closes it before waiting, so a full output pipe
        // cannot block the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the child is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), output);
    }

    private static int indexOf(List<String> lines, String prefix) {
        // Returns the index of the first line starting with the prefix, or -1 when none does.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).startsWith(prefix)) return i;
        return -1;
    }

    private static JsonObject json(String resource) throws IOException {
        // Reads a class-path resource as UTF-8 JSON whose top level must be an object.
        try (Reader reader = new InputStreamReader(
                FabricStartTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}

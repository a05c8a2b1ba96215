package net.calvolor.draconicnext.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyEndpoints;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.recipe.SyncedFusionRecipes;
import net.calvolor.draconicnext.fabric.TestServer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.standin.StandinNeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The NeoForge start (StandinNeoForge with DraconicNextNeoForge and its client), each in its own JVM since this one
 * has started the mod through Fabric: compared with what the Fabric start registered here.
 */
class NeoForgeStartTest {
    /**
     * Maps each probe key to its values. A key printed with no values maps to an empty list, and a
     * key the probe never printed gives null, which fails every equality check.
     */
    private static Map<String, List<String>> probe;

    @BeforeAll
    static void startThroughNeoForge() throws Exception {
        // The Fabric start must happen before any comparison, because every expected value is read
        // from what it registered in this JVM.
        TestServer.get();
        Result result = run("client", NeoForgeStartProbe.class.getName(), "");
        assertEquals(0, result.exit(), result.output());
        probe = new HashMap<>();
        result.output().lines().forEach(line -> {
                    String[] parts = line.split(" ", 2);
                    // The line is split on the first space only. "cap.fluid.block
                    // draconicnext:a,draconicnext:b" gives two ids, while "key " or a bare "key"
                    // gives an empty list. A repeated key keeps its last line.
                    probe.put(parts[0], parts.length < 2 || parts[1].isEmpty() ? List.of() : List.of(parts[1].split(",")));
                });
        assertEquals(List.of(DraconicNextNeoForge.class.getName()), probe.get("platform"), result.output());
    }

    @Test
    void registersTheSameContentAsTheFabricStart() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            String key = "registry." + registry.key().identifier();
            // This loop visits only registries that exist in this JVM, so the attachment-type
            // registry below is checked against a fixed list instead.
            assertEquals(ours(registry.keySet().stream()), probe.get(key), key);
        }
        assertEquals(List.of("draconicnext:transaction_journals"), probe.get("registry.neoforge:attachment_types"));
        // Here an entity type counts if vanilla or Fabric's attribute registry supplies it, but
        // the probe only asks DefaultAttributes, so both starts must end up in the same place for
        // the lists to match.
        assertEquals(ours(BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .map(BuiltInRegistries.ENTITY_TYPE::getValue)
                .filter(type -> DefaultAttributes.hasSupplier(type) || FabricDefaultAttributeRegistry.get(type) != null)
                .map(BuiltInRegistries.ENTITY_TYPE::getKey)), probe.get("attributes"));
    }

    @Test
    void registersTheCapabilitiesAndPayloads() {
        DEContent content = DraconicNext.content();
        List<Supplier<? extends BlockEntityType<?>>> energy = new ArrayList<>(List.of(content.flowGateEntity, content.relayEntity,
                content.fusionInjectorEntity, content.generatorEntity, content.infuserEntity, content.grinderEntity,
                content.pylonEntity, content.creativeEnergyEntity));
        // The expected energy holders are the fixed list above plus one type for each energy
        // endpoint.
        EnergyEndpoints.ALL.forEach(endpoint -> energy.add(endpoint.type()));
        assertEquals(ours(energy.stream().map(type -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type.get()))), probe.get("cap.energy.block"));
        assertEquals(ours(Stream.of(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(content.flowGateEntity.get()))), probe.get("cap.fluid.block"));
        assertEquals(ours(Stream.of(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(content.reactor.componentEntity.get()))), probe.get("cap.item.block"));
        assertEquals(ours(content.items.values().stream().filter(item -> item.get() instanceof EnergyItem)
                .map(item -> BuiltInRegistries.ITEM.getKey(item.get()))), probe.get("cap.energy.item"));
        assertEquals(ours(DEPayloads.SERVERBOUND.stream().map(payload -> payload.type().id())), probe.get("payload.toServer"));
        assertEquals(ours(DEPayloads.CLIENTBOUND.stream().map(payload -> payload.type().id())), probe.get("payload.toClient"));
        // The joining client is sent the fusion recipes (OnDatapackSyncEvent) through the payload's codec and handler.
        TestServer.tick(1); // the client handles received payloads on its tick
        // Without this check, an empty recipe list on both sides would let the count comparison
        // below pass as 0 equals 0.
        assertTrue(!SyncedFusionRecipes.get().isEmpty());
        assertEquals(List.of(String.valueOf(SyncedFusionRecipes.get().size())), probe.get("payload.fusionRecipesReceived"));
    }

    @Test
    void generatorFeedsItsNeighbourThroughTheEnergyCapability() {
        assertEquals(List.of("true"), probe.get("energy.lookup"));
        assertTrue(Long.parseLong(probe.get("energy.fed").getFirst()) > 0, probe.toString());
    }

    @Test
    void clientStartRegistersWhatTheClientSetupAsksFor() {
        assertEquals(List.of("true", "true"), probe.get("plugins.started"), "the @JeiPlugin and @WailaPlugin classes started");
        assertEquals(ours(BuiltInRegistries.MENU.keySet().stream()
                .filter(id -> MenuScreens.getConstructor(BuiltInRegistries.MENU.getValue(id)) != null)), probe.get("client.screens"));
        assertEquals(ours(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                .filter(id -> BlockEntityRendererRegistry.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id)) != null)), probe.get("client.blockEntityRenderers"));
        assertEquals(ours(BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> EntityRendererRegistry.get(BuiltInRegistries.ENTITY_TYPE.getValue(id)) != null)), probe.get("client.entityRenderers"));
        assertEquals(ours(KeyMappingHelper.keyMappings().stream().map(mapping -> mapping.getName())), probe.get("client.keys"));
        assertEquals(ours(BuiltInRegistries.PARTICLE_TYPE.keySet().stream()
                .filter(id -> ParticleProviderRegistry.getInstance().get(BuiltInRegistries.PARTICLE_TYPE.getValue(id)) != null)), probe.get("client.particles"));
        // For these three, the full sets are not compared. The probe's list must be non-empty, and
        // each of its ids must resolve here, so an id NeoForge adds that Fabric lacks fails, but
        // one Fabric adds that NeoForge lacks does not.
        assertTrue(!probe.get("client.specials").isEmpty() && probe.get("client.specials").stream()
                .allMatch(id -> SpecialModelRenderers.get(Identifier.parse(id)) != null), probe.toString());
        assertTrue(!probe.get("client.layers").isEmpty() && probe.get("client.layers").stream()
                .allMatch(id -> HudElementRegistry.get(Identifier.parse(id)) != null), probe.toString());
        assertTrue(!probe.get("client.ranges").isEmpty() && probe.get("client.ranges").stream()
                .allMatch(id -> RangeSelectItemModelProperties.get(Identifier.parse(id)) != null), probe.toString());
    }

    @Test
    void consoleAnswersDeIsland() throws Exception {
        Result result = run("server", StandinNeoForge.class.getName(), "de_island\nstop\n");
        assertEquals(0, result.exit(), result.output());
        List<String> lines = result.output().lines().toList();
        int done = 0;
        while (done < lines.size() && !lines.get(done).startsWith("Done (NeoForge server")) done++;
        // If no "Done" line exists, done ends at lines.size() and this fails. It also fails when
        // "Done" is the last line, since the answer must be the very next line.
        assertTrue(done + 1 < lines.size(), result.output());
        // A line such as "Nearest Chaos Island crystal (End): -1200 64 3400 away" matches: x and z
        // may be negative, y may not, and a space must follow z.
        assertTrue(lines.get(done + 1).matches("Nearest Chaos Island crystal \\(End\\): -?\\d+ \\d+ -?\\d+ .*"), result.output());
    }

    /** This JVM's mod ids, sorted, as the probe prints them. */
    private static List<String> ours(Stream<?> ids) {
        // This uses the same filter and sort as the probe's print(). distinct() drops repeats that
        // a hand-built list such as the energy one can hold, since the probe's lists come from
        // registry key sets that have none.
        return ids.map(Object::toString).filter(id -> id.startsWith("draconicnext:") || !id.contains(":")).sorted().distinct()
                .collect(Collectors.toList());
    }

    private record Result(int exit, String output) {
    }

    /** A JVM with this one's class path and agent, the NeoForge loader picked, running mainClass fed the input. */
    private static Result run(String side, String mainClass, String input) throws Exception {
        // The child uses the same java executable as this JVM, and orElseThrow() fails the setup
        // if the platform cannot report it.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).forEach(command::add);
        // standin.loader picks the NeoForge loader, and each child gets its own temporary game
        // directory, so it shares no world files with this JVM or another child.
        command.addAll(List.of("-Dstandin.loader=neoforge", "-Dfabric.side=" + side,
                "-Dfabric.gameDir=" + Files.createTempDirectory("draconicnext-neoforge"),
                "-cp", System.getProperty("java.class.path"), mainClass));
        // Merging stderr into stdout puts errors and stack traces in the output that the
        // assertions print. It also means only one stream has to be read.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after the input signals the end of console input to the child.
        process.getOutputStream().close();
        // This blocks until the child closes its output, normally when it exits. The 60-second
        // wait below is therefore a bound on a child that closed its output without ending.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), output);
    }
}

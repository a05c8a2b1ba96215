// Stand-in host: NeoForge's loader (FML's launch and mod loading, not served here): finds the @Mod classes of the mod
// files (StandinModFiles), constructs each with its mod's event bus (and the Dist, as the constructor asks; classes of
// the other side are left out), posts the registration events on the mod buses in NeoForge's order, then starts the
// Fabric host's dedicated-server stand-in (StandinServer, with its console) and posts the game events on
// NeoForge.EVENT_BUS at that server's moments (its command tree, level ticks, chunk loads, data-pack syncs, client ticks).
// The @WailaPlugin classes go to the Jade stand-in; on a client start the @JeiPlugin classes go to the JEI stand-in once
// the local client has received the recipes, as on the Fabric start.
// The mixin configs named in neoforge.mods.toml are applied by the same java agent (StandinAgent, -Dstandin.loader=neoforge).
package net.neoforged.fml.standin;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.standin.StandinAgent;
import net.fabricmc.loader.impl.standin.StandinClient;
import net.fabricmc.loader.impl.standin.StandinConsole;
import net.fabricmc.loader.impl.standin.StandinLauncher;
import net.fabricmc.loader.impl.standin.StandinServer;
import mezz.jei.api.IModPlugin;
import mezz.jei.standin.StandinJei;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import snownee.jade.api.IWailaPlugin;
import snownee.jade.standin.StandinJade;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class StandinNeoForge {
    /** The mod event buses by mod id, and every event posted on them (in order), for the host's checks. */
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final List<Event> POSTED = new ArrayList<>();

    private StandinNeoForge() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandinServer server;
        try {
            server = launch(Path.of(System.getProperty(StandinLauncher.GAME_DIR_PROPERTY, "run")));
        } catch (RuntimeException e) {
            System.err.println("Stand-in host: the start failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
            return;
        }
        StandinConsole.start(server, System.in);
        server.runServer();
        System.out.println("Stopped.");
        System.exit(0);
    }

    /** The start up to a running server, as StandinLauncher.launch does for Fabric. */
    public static StandinServer launch(Path gameDir) {
        if (!StandinAgent.active()) {
            throw new IllegalStateException("The mixins are not applied: start the JVM with -javaagent:<the stand-ins jar>");
        }
        boolean client = StandinAgent.isClient();
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(gameDir);
        List<StandinModFiles.ModFile> files;
        try {
            files = StandinModFiles.discover();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (StandinModFiles.ModFile file : files) {
            for (String modId : file.modIds()) {
                IEventBus bus = MOD_BUSES.computeIfAbsent(modId, id -> new EventBus());
                // Classes for both sides first, then the side-only ones (the common class before the client one).
                file.modClasses().stream().filter(c -> c.modId().equals(modId) && c.dists().size() > 1).forEach(c -> construct(c, bus, dist));
                file.modClasses().stream().filter(c -> c.modId().equals(modId) && c.dists().size() == 1 && c.dists().contains(dist)).forEach(c -> construct(c, bus, dist));
            }
        }
        for (ResourceKey<? extends Registry<?>> key : registrationOrder()) {
            postOnModBuses(new RegisterEvent(key, BuiltInRegistries.REGISTRY.getValue(key.identifier())));
        }
        postOnModBuses(new EntityAttributeCreationEvent());
        postOnModBuses(new RegisterPayloadHandlersEvent());
        postOnModBuses(new RegisterCapabilitiesEvent());
        if (client) {
            postOnModBuses(new RegisterKeyMappingsEvent());
            postOnModBuses(new RegisterRenderPipelinesEvent());
            postOnModBuses(new RegisterGuiLayersEvent());
            postOnModBuses(new AddClientReloadListenersEvent());
            postOnModBuses(new RegisterParticleProvidersEvent());
            postOnModBuses(new RegisterSpecialModelRendererEvent());
            postOnModBuses(new RegisterRangeSelectItemModelPropertyEvent());
            postOnModBuses(new EntityRenderersEvent.RegisterRenderers());
            postOnModBuses(new FMLClientSetupEvent());
            postOnModBuses(new RegisterMenuScreensEvent());
        }
        StandinJade.start(plugins(files, StandinModFiles.WAILA_PLUGIN, IWailaPlugin.class), client);
        hookGameEvents(client);
        StandinServer server = new StandinServer(Long.getLong(StandinLauncher.SEED_PROPERTY, 0L), gameDir);
        server.startServer();
        if (client) {
            EntityRenderersEvent.RegisterRenderers renderers = posted(EntityRenderersEvent.RegisterRenderers.class).getFirst();
            server.connectLocalClient(new StandinClient.Registered(posted(RegisterGuiLayersEvent.class).getFirst().layers().values()
                    .stream().<BiConsumer<GuiGraphicsExtractor, DeltaTracker>>map(layer -> layer::render).toList(),
                    renderers.blockEntityRenderers(), renderers.entityRenderers(),
                    posted(RegisterParticleProvidersEvent.class).getFirst().providers().entrySet().stream().collect(Collectors.toMap(
                            Map.Entry::getKey, entry -> (Function<SpriteSet, ParticleProvider<?>>) entry.getValue()::create))));
            // JEI starts on the client once it has received the recipes: queued behind them, so on the first tick.
            List<IModPlugin> jeiPlugins = plugins(files, StandinModFiles.JEI_PLUGIN, IModPlugin.class);
            Minecraft.getInstance().execute(() -> StandinJei.start(jeiPlugins));
        }
        List<String> failures = StandinAgent.audit();
        if (!failures.isEmpty()) {
            throw new IllegalStateException("Mixins failed to apply: " + String.join("; ", failures));
        }
        System.out.println("Done (NeoForge " + (client ? "client" : "server") + ", mods " + MOD_BUSES.keySet()
                + ", mixin configs " + StandinAgent.configs() + ")! Type a command, or stop to end.");
        return server;
    }

    /** The mod event bus of a mod id, or null. */
    public static IEventBus modBus(String modId) {
        return MOD_BUSES.get(modId);
    }

    /** The events posted on the mod buses so far, of the class. */
    public static <T extends Event> List<T> posted(Class<T> type) {
        return POSTED.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** New instances of the mod files' classes with the plug-in annotation. */
    private static <T> List<T> plugins(List<StandinModFiles.ModFile> files, String annotation, Class<T> type) {
        List<T> plugins = new ArrayList<>();
        for (StandinModFiles.ModFile file : files) {
            for (String name : file.plugins().get(annotation)) {
                try {
                    plugins.add(type.cast(Class.forName(name).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to create plug-in " + name, e);
                }
            }
        }
        return plugins;
    }

    private static void construct(StandinModFiles.ModClass modClass, IEventBus bus, Dist dist) {
        try {
            Class<?> type = Class.forName(modClass.className());
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] parameters = constructor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (parameters[i] == IEventBus.class) args[i] = bus;
                else if (parameters[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("Unsupported @Mod constructor parameter " + parameters[i].getName() + " in " + type.getName());
            }
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException("Failed to construct " + modClass.className(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass.className(), e);
        }
    }

    /**
     * NeoForge's registration order: vanilla's creation order for the registries that others' entries refer to (data
     * components first, as NeoForge moves them before items), then every other registry in the root registry's order.
     */
    private static List<ResourceKey<? extends Registry<?>>> registrationOrder() {
        Object loaded = NeoForgeRegistries.ATTACHMENT_TYPES; // NeoForge's own registries join the root registry
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.DATA_COMPONENT_TYPE,
                Registries.SOUND_EVENT, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!order.contains(registry.key())) order.add(registry.key());
        }
        return order;
    }

    private static void postOnModBuses(Event event) {
        POSTED.add(event);
        for (IEventBus bus : MOD_BUSES.values()) bus.post(event);
    }

    /** The game events, posted at the stand-in server's moments (which it announces through its Fabric API events). */
    private static void hookGameEvents(boolean client) {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context)));
        ServerTickEvents.END_LEVEL_TICK.register(level -> NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level)));
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk) -> NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk)));
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((player, joined) ->
                NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(List.of(player))));
        // The in-process connection of the local client is the server's (the player that joined as the client).
        NetworkRegistry.connect(ClientPlayNetworking::connectedPlayer);
        if (client) ClientTickEvents.END_CLIENT_TICK.register(minecraft -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
    }
}

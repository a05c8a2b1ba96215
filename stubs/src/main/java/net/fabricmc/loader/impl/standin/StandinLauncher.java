// Stand-in host: Fabric Loader's launcher (its Knot main class, not served here): sets the game directory and side,
// creates and calls the mods' entrypoints from fabric.mod.json ("main"; then "client" on a client start) with their
// mixins applied by StandinAgent, hands the "jade" plug-ins to the Jade stand-in (and on a client start, once the local
// client has received the recipes, the "jei_mod_plugin" plug-ins to the JEI stand-in), then starts and runs the
// dedicated-server stand-in with its console.
package net.fabricmc.loader.impl.standin;

import mezz.jei.api.IModPlugin;
import mezz.jei.standin.StandinJei;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.standin.StandinJade;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class StandinLauncher {
    /** The game directory (its config/ folder holds the mods' configs); default "run" in the working directory. */
    public static final String GAME_DIR_PROPERTY = "fabric.gameDir";
    /** The world seed; default 0. */
    public static final String SEED_PROPERTY = "fabric.seed";

    private StandinLauncher() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandinServer server;
        try {
            server = launch(Path.of(System.getProperty(GAME_DIR_PROPERTY, "run")));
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

    /**
     * The start up to a running server: the loader's work (entrypoints), then the server's start (command tree, the
     * local client's join on a client start). Every mixin target is then loaded (Mixin's audit): a mixin that fails
     * to apply stops the start, as a required mixin does under Fabric Loader.
     */
    public static StandinServer launch(Path gameDir) {
        if (!StandinAgent.active()) {
            throw new IllegalStateException("The mixins are not applied: start the JVM with -javaagent:<the stand-ins jar>");
        }
        boolean client = StandinAgent.isClient();
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.setEnvironmentType(client ? EnvType.CLIENT : EnvType.SERVER);
        for (ModInitializer mod : loader.getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        if (client) {
            for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        }
        StandinJade.start(loader.getEntrypoints("jade", IWailaPlugin.class), client);
        StandinServer server = new StandinServer(Long.getLong(SEED_PROPERTY, 0L), gameDir);
        server.startServer();
        if (client) {
            Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new HashMap<>();
            Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new HashMap<>();
            BuiltInRegistries.BLOCK_ENTITY_TYPE.forEach(type -> {
                if (BlockEntityRendererRegistry.get(type) != null) blockEntityRenderers.put(type, BlockEntityRendererRegistry.get(type));
            });
            BuiltInRegistries.ENTITY_TYPE.forEach(type -> {
                if (EntityRendererRegistry.get(type) != null) entityRenderers.put(type, EntityRendererRegistry.get(type));
            });
            Map<ParticleType<?>, Function<SpriteSet, ParticleProvider<?>>> particleProviders = new HashMap<>();
            BuiltInRegistries.PARTICLE_TYPE.forEach(type -> {
                ParticleProviderRegistry.PendingParticleFactory<?> factory = ParticleProviderRegistry.getInstance().get(type);
                if (factory != null) particleProviders.put(type, factory::create);
            });
            server.connectLocalClient(new StandinClient.Registered(HudElementRegistry.elements().stream()
                    .<BiConsumer<GuiGraphicsExtractor, DeltaTracker>>map(element -> element::render).toList(),
                    blockEntityRenderers, entityRenderers, particleProviders));
            // JEI starts on the client once it has received the recipes: queued behind them, so on the first tick.
            List<IModPlugin> jeiPlugins = loader.getEntrypoints("jei_mod_plugin", IModPlugin.class);
            Minecraft.getInstance().execute(() -> StandinJei.start(jeiPlugins));
        }
        List<String> failures = StandinAgent.audit();
        if (!failures.isEmpty()) {
            throw new IllegalStateException("Mixins failed to apply: " + String.join("; ", failures));
        }
        System.out.println("Done (" + (client ? "client" : "server") + ", mixin configs " + StandinAgent.configs()
                + ")! Type a command, or stop to end.");
        return server;
    }
}

package net.calvolor.draconicnext.neoforge;

import java.nio.file.Files;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.GeneratorBlockEntity;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.standin.StandinNeoForge;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Run in its own JVM by NeoForgeStartTest (content cannot be registered twice in one JVM, and the test JVM has started
 * the mod through Fabric): a NeoForge client start, then one line per fact the test compares, "key value".
 */
public final class NeoForgeStartProbe {
    public static void main(String[] args) throws Exception {
        // The launch has to come first: every later line reads registries, capabilities and posted
        // events that this start fills in.
        StandinServer server = StandinNeoForge.launch(Files.createTempDirectory("draconicnext-neoforge"));
        // Printed raw rather than through print(), so the line holds the platform's class name as
        // its single value.
        System.out.println("platform " + DraconicNext.platform().getClass().getName());
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            // The key is the registry's own id, so an item registry gives a key such as
            // "registry.minecraft:item", while the values are only this mod's entries.
            print("registry." + registry.key().identifier(), registry.keySet().stream());
        }
        print("attributes", BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> net.minecraft.world.entity.ai.attributes
                .DefaultAttributes.hasSupplier(BuiltInRegistries.ENTITY_TYPE.getValue(id))));
        print("cap.energy.block", withProvider(Capabilities.Energy.BLOCK));
        print("cap.fluid.block", withProvider(Capabilities.Fluid.BLOCK));
        print("cap.item.block", withProvider(Capabilities.Item.BLOCK));
        print("cap.energy.item", BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> Capabilities.Energy.ITEM.hasProvider(BuiltInRegistries.ITEM.getValue(id))));
        // Each direction is checked against the union from ids(), so a payload that is registered
        // only one way is listed only under that key.
        print("payload.toServer", ids().filter(id -> NetworkRegistry.get(true, id) != null));
        print("payload.toClient", ids().filter(id -> NetworkRegistry.get(false, id) != null));
        // energy() ticks the server five times before the fusion-recipe count is read on the next
        // line; the test notes that the client handles received payloads on its tick.
        energy(server.overworld());
        System.out.println("payload.fusionRecipesReceived " + net.calvolor.draconicnext.common.recipe.SyncedFusionRecipes.get().size());
        // Two booleans joined by a comma, so the test reads them as the list [true, true] when
        // both plugin instances exist.
        System.out.println("plugins.started " + (mezz.jei.standin.StandinJei.get() != null) + "," + (snownee.jade.standin.StandinJade.get() != null));
        print("client.screens", BuiltInRegistries.MENU.keySet().stream()
                .filter(id -> MenuScreens.getConstructor(BuiltInRegistries.MENU.getValue(id)) != null));
        // Each client fact comes from the first posted event of its type; getFirst() throws if the
        // start posted none.
        var renderers = StandinNeoForge.posted(EntityRenderersEvent.RegisterRenderers.class).getFirst();
        print("client.blockEntityRenderers", renderers.blockEntityRenderers().keySet().stream().map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getKey));
        print("client.entityRenderers", renderers.entityRenderers().keySet().stream().map(BuiltInRegistries.ENTITY_TYPE::getKey));
        // Key mapping names contain no colon, so they pass print()'s filter unchanged.
        print("client.keys", StandinNeoForge.posted(RegisterKeyMappingsEvent.class).getFirst().mappings().stream().map(k -> k.getName()));
        print("client.specials", keys(StandinNeoForge.posted(RegisterSpecialModelRendererEvent.class).getFirst().registered().keySet()));
        print("client.ranges", keys(StandinNeoForge.posted(RegisterRangeSelectItemModelPropertyEvent.class).getFirst().registered().keySet()));
        print("client.layers", keys(StandinNeoForge.posted(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.class).getFirst().layers().keySet()));
        print("client.particles", StandinNeoForge.posted(RegisterParticleProvidersEvent.class).getFirst().providers().keySet().stream()
                .map(BuiltInRegistries.PARTICLE_TYPE::getKey));
        System.exit(0);
    }

    /** A generator burning coal next to an energy infuser: what the infuser holds after a few ticks. */
    private static void energy(ServerLevel level) {
        // The infuser goes one block above the generator, so the capability lookup uses the
        // infuser's DOWN face, the side that touches the generator.
        BlockPos pos = new BlockPos(950010, 100, 10);
        level.setBlockAndUpdate(pos, DraconicNext.content().blocks.get("generator").get().defaultBlockState());
        level.setBlockAndUpdate(pos.above(), DraconicNext.content().blocks.get("energy_infuser").get().defaultBlockState());
        System.out.println("energy.lookup " + (level.getCapability(Capabilities.Energy.BLOCK, pos.above(), Direction.DOWN) != null));
        ((GeneratorBlockEntity) level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.COAL));
        for (int i = 0; i < 5; i++) level.getServer().tickServer(() -> true);
        // The test only requires this amount to be above zero after the coal has had five ticks to
        // burn.
        System.out.println("energy.fed " + ((EnergyInfuserBlockEntity) level.getBlockEntity(pos.above())).energy().amount());
    }

    /**
     * Lists every block entity type, from vanilla or the mod, that has a provider; print() later
     * drops the ones that are not this mod's.
     */
    private static Stream<Identifier> withProvider(BlockCapability<?, ?> capability) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                .filter(id -> capability.hasProvider(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id)));
    }

    private static Stream<Identifier> ids() {
        // distinct() keeps a payload that appears in both lists from being printed twice.
        return Stream.concat(net.calvolor.draconicnext.common.network.DEPayloads.SERVERBOUND.stream().map(p -> p.type().id()),
                net.calvolor.draconicnext.common.network.DEPayloads.CLIENTBOUND.stream().map(p -> p.type().id())).distinct();
    }

    private static Stream<String> keys(Collection<Identifier> ids) {
        return ids.stream().map(Identifier::toString);
    }

    private static void print(String key, Stream<?> values) {
        // Keeps "draconicnext:" ids and strings without a colon and drops every other namespace,
        // so ["minecraft:stone", "draconicnext:generator", "draconicnext:bin"] prints
        // "draconicnext:bin,draconicnext:generator". When nothing is left the line is just "key "
        // with a trailing space.
        System.out.println(key + " " + values.map(Object::toString).filter(s -> s.startsWith("draconicnext:") || !s.contains(":"))
                .sorted().collect(Collectors.joining(",")));
    }
}

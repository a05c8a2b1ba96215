/*
 * Checks that the Fabric client setup has registered a client counterpart for the mod's registry
 * entries, and that the client state and resources it depends on exist. Starting the shared test
 * server once in start brings the client up with it. Each test then reads registries, the
 * Minecraft client instance or its resource manager. The two broadest checks gather every gap into
 * a list and compare it with an empty list, so one failure names all missing parts at once.
 */
package net.calvolor.draconicnext.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.RenderShape;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.client.BowDrawProperty;
import net.calvolor.draconicnext.common.client.obj.ObjItemRenderer;
import net.calvolor.draconicnext.common.client.render.FusionShaders;
import net.calvolor.draconicnext.common.client.render.energy.EnergyCoreBeams;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.guardian.client.CrystalLinkShaders;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Fabric client entrypoint as the client start runs it: everything the mod registers has its client half. */
class ClientStartJobTest {
    @BeforeAll
    static void start() {
        // Called only for its effect of starting the shared server before any test runs.
        TestServer.get();
    }

    /**
     * A real client crashes on a menu without a screen or an entity without a renderer; a block that renders
     * invisible shows only through its block entity's renderer (the core's hidden parts are drawn by the core's).
     */
    @Test
    void everyMenuBlockEntityAndEntityTypeHasItsClientHalf() {
        List<String> missing = new ArrayList<>();
        // Only the mod's own menu types count; any with no registered screen constructor is
        // recorded by id.
        BuiltInRegistries.MENU.keySet().stream().filter(ClientStartJobTest::ours)
                .filter(id -> MenuScreens.getConstructor(BuiltInRegistries.MENU.getValue(id)) == null)
                .forEach(id -> missing.add("screen for " + id));
        // A block entity type needs a renderer only when some state of one of its valid blocks has
        // render shape INVISIBLE, since that block draws nothing by itself. energy_core_part is
        // skipped by its path.
        BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream().filter(ClientStartJobTest::ours)
                .filter(id -> !id.getPath().equals("energy_core_part"))
                .filter(id -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id).getValidBlocks().stream()
                        .flatMap(block -> block.getStateDefinition().getPossibleStates().stream())
                        .anyMatch(state -> state.getRenderShape() == RenderShape.INVISIBLE))
                .filter(id -> BlockEntityRendererRegistry.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id)) == null)
                .forEach(id -> missing.add("renderer for block entity " + id));
        // Each of the mod's entity types must have an entity renderer.
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(ClientStartJobTest::ours)
                .filter(id -> EntityRendererRegistry.get(BuiltInRegistries.ENTITY_TYPE.getValue(id)) == null)
                .forEach(id -> missing.add("renderer for entity " + id));
        // Comparing with an empty list makes a failure print every recorded gap.
        assertEquals(List.of(), missing);
    }

    /** The joining player has its client: a level of its dimension, a local player standing for it, a game mode. */
    @Test
    void theJoinedPlayerHasItsClient() {
        // One tick lets the client catch up before the level dimension, entity id and exact
        // position are compared on both sides.
        TestServer.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        assertEquals(TestServer.player().level().dimension(), minecraft.level.dimension());
        assertEquals(TestServer.player().getId(), minecraft.player.getId());
        assertEquals(TestServer.player().position(), minecraft.player.position());
        assertNotNull(minecraft.gameMode);
    }

    /** Every clientbound payload has its receiver; keys, the particle provider and the item models are in place. */
    @Test
    void receiversKeysParticlesAndItemModelsAreRegistered() {
        // Every entry in DEPayloads.CLIENTBOUND must have a global receiver under its payload
        // type's id.
        for (DEPayloads.Clientbound<?> payload : DEPayloads.CLIENTBOUND) {
            assertTrue(ClientPlayNetworking.getGlobalReceivers().contains(payload.type().id()), payload.type().id().toString());
        }
        // Names of all registered key mappings; the three mod keys below must be among them.
        List<String> keys = KeyMappingHelper.keyMappings().stream().map(KeyMapping::getName).toList();
        for (String key : List.of("key.draconicnext.toggleDislocator", "key.draconicnext.toolConfig",
                "key.draconicnext.toolProfileChange")) {
            assertTrue(keys.contains(key), key + " in " + keys);
        }
        // The custom particle needs a provider, the OBJ item renderer a special model type, and
        // the bow draw property a range-select registration.
        assertNotNull(ParticleProviderRegistry.getInstance().get(DraconicNext.content().customParticle.get()));
        assertNotNull(SpecialModelRenderers.get(ObjItemRenderer.TYPE));
        assertNotNull(RangeSelectItemModelProperties.get(BowDrawProperty.ID));
    }

    /**
     * The client resources that the start loads: the custom particle's description (with a sprite) and the source of
     * each shader that the mod's pipelines name.
     */
    @Test
    void particleDescriptionAndShaderSourcesAreThere() throws java.io.IOException {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // orElseThrow fails the test if particles/custom.json is missing; its textures array must
        // also be non-empty.
        try (java.io.Reader reader = resources.getResource(DraconicNext.id("particles/custom.json")).orElseThrow().openAsReader()) {
            assertFalse(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures").isEmpty());
        }
        // Copied into a new list so the fusion, energy core beam and crystal link pipelines can be
        // added to it.
        List<RenderPipeline> pipelines = new ArrayList<>(DEShaders.pipelines());
        pipelines.addAll(List.of(FusionShaders.CRYSTAL, FusionShaders.ARC, FusionShaders.FLARE, EnergyCoreBeams.PIPELINE,
                CrystalLinkShaders.PIPELINE));
        List<String> missing = new ArrayList<>();
        for (RenderPipeline pipeline : pipelines) {
            // Each pipeline names one vertex and one fragment shader. The extension is appended
            // and the path gets a shaders/ prefix, so a vertex shader ns:beam is looked up as
            // ns:shaders/beam.vsh.
            for (String source : List.of(pipeline.getVertexShader() + ".vsh", pipeline.getFragmentShader() + ".fsh")) {
                Identifier id = Identifier.parse(source);
                if (!id.getNamespace().equals(DraconicNext.MOD_ID)) continue; // vanilla's own shaders
                // The contains check keeps a source shared by several pipelines from being listed
                // twice.
                if (resources.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "shaders/" + id.getPath())).isEmpty()
                        && !missing.contains(source)) {
                    missing.add(source);
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    /**
     * True for ids in the mod's namespace; used to filter each registry walk above.
     */
    private static boolean ours(Identifier id) {
        return id.getNamespace().equals(DraconicNext.MOD_ID);
    }
}

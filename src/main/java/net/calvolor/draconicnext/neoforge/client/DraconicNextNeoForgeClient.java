/*
 * Client-side entry point that collects the mod's client registrations once and replays them into
 * the matching NeoForge events. DEClientSetup.register fills a Recorded instance, which stores
 * each registration either as a plain value or as a callback waiting for its event. Each listener
 * on the mod bus fetches that instance and applies the part for its own event. The instance is
 * built lazily by whichever listener runs first, and client setup also requests it, so it exists
 * even if no registration event has fired yet. Client tick tasks bypass this and go straight onto
 * the game event bus.
 */
package net.calvolor.draconicnext.neoforge.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.CustomParticle;
import net.calvolor.draconicnext.common.client.DEClientSetup;

@Mod(value = "draconicnext", dist = Dist.CLIENT)
public final class DraconicNextNeoForgeClient {
    /**
     * This is null until recorded() first runs; afterwards it holds the single shared instance.
     */
    private static Recorded recorded;

    /**
     * Each listener's lambda parameter type decides which event it receives.
     */
    public DraconicNextNeoForgeClient(IEventBus bus) {
        bus.addListener((RegisterMenuScreensEvent event) -> recorded().screens.forEach(consumer -> consumer.accept(event)));
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> recorded().renderers.forEach(consumer -> consumer.accept(event)));
        bus.addListener((RegisterKeyMappingsEvent event) -> {
            // Categories are registered ahead of the key mappings, both from the same event.
            recorded().categories.forEach(event::registerCategory);
            recorded().keys.forEach(event::register);
        });
        bus.addListener((RegisterSpecialModelRendererEvent event) -> recorded().specials.forEach(c -> c.accept(event)));
        bus.addListener((RegisterRangeSelectItemModelPropertyEvent event) -> recorded().rangeProperties.forEach(c -> c.accept(event)));
        bus.addListener((AddClientReloadListenersEvent event) -> recorded().reloads.forEach(c -> c.accept(event)));
        bus.addListener((RegisterRenderPipelinesEvent event) -> recorded().pipelines.forEach(event::registerPipeline));
        bus.addListener((net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) -> recorded().huds.forEach(c -> c.accept(event)));
        // Client setup only forces the recording and registers nothing itself.
        bus.addListener((FMLClientSetupEvent event) -> recorded());
        // Particle providers are not recorded; the custom particle's sprite set is registered
        // directly.
        bus.addListener((RegisterParticleProvidersEvent event) -> event.registerSpriteSet(DraconicNext.content().customParticle.get(), CustomParticle::provider));
    }

    /**
     * Synchronized so that concurrent first calls still create one Recorded and run
     * DEClientSetup.register only once.
     */
    private static synchronized Recorded recorded() {
        if (recorded == null) {
            recorded = new Recorded();
            // Recorded is assigned before DEClientSetup.register is called, so every listener that
            // runs afterwards sees the lists it filled.
            DEClientSetup.register(recorded);
        }
        return recorded;
    }

    /**
     * Collects registrations made through ClientRegistrar; its lists are read only by the
     * listeners above, in the order entries were added.
     */
    private static final class Recorded implements ClientRegistrar {
        final List<Consumer<RegisterMenuScreensEvent>> screens = new ArrayList<>();
        final List<Consumer<EntityRenderersEvent.RegisterRenderers>> renderers = new ArrayList<>();
        final List<KeyMapping> keys = new ArrayList<>();
        final List<KeyMapping.Category> categories = new ArrayList<>();
        final List<Consumer<RegisterSpecialModelRendererEvent>> specials = new ArrayList<>();
        final List<Consumer<RegisterRangeSelectItemModelPropertyEvent>> rangeProperties = new ArrayList<>();
        final List<Consumer<AddClientReloadListenersEvent>> reloads = new ArrayList<>();
        final List<RenderPipeline> pipelines = new ArrayList<>();
        final List<Consumer<net.neoforged.neoforge.client.event.RegisterGuiLayersEvent>> huds = new ArrayList<>();
        public void renderPipeline(RenderPipeline pipeline) { pipelines.add(pipeline); }
        public void keyCategory(KeyMapping.Category category) { categories.add(category); }
        public void specialItemModel(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
            // The id and codec are captured now and registered only when the special model
            // renderer event fires.
            specials.add(event -> event.register(id, codec));
        }
        public void rangeSelectProperty(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
            rangeProperties.add(event -> event.register(id, codec));
        }
        public void reloadListener(Identifier id, ResourceManagerReloadListener listener) {
            reloads.add(event -> event.addListener(id, listener));
        }
        @Override public <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void screen(MenuType<M> type, ScreenFactory<M, S> factory) {
            // factory::create adapts the shared ScreenFactory to the screen constructor that
            // NeoForge's event takes.
            screens.add(event -> event.register(type, factory::create));
        }
        @Override public <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(BlockEntityType<T> type, BlockEntityRendererProvider<T, S> provider) {
            // Block-entity and entity renderers share one list because both are registered from
            // the same RegisterRenderers event.
            renderers.add(event -> event.registerBlockEntityRenderer(type, provider));
        }
        @Override public <T extends Entity> void entityRenderer(EntityType<T> type, EntityRendererProvider<T> provider) {
            renderers.add(event -> event.registerEntityRenderer(type, provider));
        }
        @Override public void keyMapping(KeyMapping mapping) { keys.add(mapping); }
        @Override public void hudElement(Identifier id, Consumer<net.minecraft.client.gui.GuiGraphicsExtractor> element) {
            // Each HUD element becomes a layer drawn above all others; the delta tracker is
            // dropped because the element only takes graphics.
            huds.add(event -> event.registerAboveAll(id, (graphics, deltaTracker) -> element.accept(graphics)));
        }
        /**
         * Unlike the other methods, this registers immediately on the game bus, running the task
         * after every client tick.
         */
        @Override public void clientTick(Runnable task) { NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post ignored) -> task.run()); }
    }
}

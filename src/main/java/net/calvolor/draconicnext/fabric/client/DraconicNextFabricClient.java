/*
 * Fabric client entry point that connects the shared client setup code to Fabric and vanilla
 * client registries. onInitializeClient hands this object to DEClientSetup.register, which calls
 * back into the ClientRegistrar methods below. Each of those methods forwards one registration to
 * a single platform registry and keeps no state. After that, a network receiver is added for every
 * clientbound payload, and a provider is registered for the custom particle.
 */
package net.calvolor.draconicnext.fabric.client;

import com.mojang.serialization.MapCodec;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.CustomParticle;
import net.calvolor.draconicnext.common.client.DEClientSetup;
import net.calvolor.draconicnext.common.mixin.client.RangeSelectItemModelPropertiesAccessor;
import net.calvolor.draconicnext.common.mixin.client.SpecialModelRenderersAccessor;
import net.calvolor.draconicnext.common.network.DEPayloads;

public final class DraconicNextFabricClient implements ClientModInitializer, ClientRegistrar {
    @Override
    public void onInitializeClient() {
        // Common setup code calls back into the registrar methods during this call, so it never
        // touches Fabric types itself.
        DEClientSetup.register(this);
        // Each entry goes through a generic helper because a wildcard entry cannot be used
        // directly. Binding T there ties the payload's type to the parameter its handler accepts.
        for (DEPayloads.Clientbound<?> payload : DEPayloads.CLIENTBOUND) registerClientbound(payload);
        ParticleProviderRegistry.getInstance().register(DraconicNext.content().customParticle.get(), CustomParticle::provider);
    }

    // Handlers run on the client thread, not the network thread.
    private static <T extends CustomPacketPayload> void registerClientbound(DEPayloads.Clientbound<T> payload) {
        // The receiver is keyed by the payload's type. It passes the decoded value to the handler
        // through the client's execute queue instead of calling the handler right away.
        ClientPlayNetworking.registerGlobalReceiver(payload.type(), (value, context) ->
                context.client().execute(() -> payload.handler().accept(value)));
    }

    @Override public <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void screen(MenuType<M> type, ClientRegistrar.ScreenFactory<M, S> factory) {
        // The method reference adapts the common ScreenFactory to the constructor interface that
        // MenuScreens expects.
        MenuScreens.register(type, factory::create);
    }
    @Override public <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(BlockEntityType<T> type, BlockEntityRendererProvider<T, S> provider) {
        BlockEntityRendererRegistry.register(type, provider);
    }
    @Override public <T extends Entity> void entityRenderer(EntityType<T> type, EntityRendererProvider<T> provider) { EntityRendererRegistry.register(type, provider); }
    @Override public void keyMapping(KeyMapping mapping) { KeyMappingHelper.registerKeyMapping(mapping); }
    /**
     * Only the category's id is registered with vanilla, not the category object that was passed
     * in.
     */
    @Override public void keyCategory(KeyMapping.Category category) { KeyMapping.Category.register(category.id()); }
    /**
     * No Fabric hook is used here. The codec goes straight into vanilla's id mapper for special
     * model renderers through an accessor mixin, so the id resolves to this codec.
     */
    @Override public void specialItemModel(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) { SpecialModelRenderersAccessor.draconicnext$idMapper().put(id, codec); }
    /**
     * Same accessor-mixin pattern as special models, applied to vanilla's mapper for range-select
     * item model properties.
     */
    @Override public void rangeSelectProperty(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) { RangeSelectItemModelPropertiesAccessor.draconicnext$idMapper().put(id, codec); }
    /**
     * The listener is attached to client resource reloads only, not to server data packs.
     */
    @Override public void reloadListener(Identifier id, ResourceManagerReloadListener listener) { ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(id, listener); }
    @Override public void hudElement(Identifier id, java.util.function.Consumer<net.minecraft.client.gui.GuiGraphicsExtractor> element) {
        // addLast places the element after those already registered. The tick counter is dropped
        // because the common element only takes the graphics object.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(id, (graphics, tickCounter) -> element.accept(graphics));
    }
    /**
     * The task runs at the end of every client tick, and the client argument is ignored.
     */
    @Override public void clientTick(Runnable task) { ClientTickEvents.END_CLIENT_TICK.register(client -> task.run()); }
}

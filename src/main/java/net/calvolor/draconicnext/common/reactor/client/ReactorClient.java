package net.calvolor.draconicnext.common.reactor.client;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.reactor.ReactorContent;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;

/**
 * The client-only registrations for the reactor: the {@link ReactorScreen} for
 * the controller's menu, the {@link ReactorCoreRenderer} and
 * {@link ReactorComponentRenderer} block entity renderers, the special item
 * model, the client-tick visuals ({@link ReactorFlash} and
 * {@link ReactorCollapse}) and the core's client effects hook. Kept apart from
 * the common setup so the server never references a client class.
 */
public final class ReactorClient {
    private ReactorClient() {
    }

    /**
     * Runs once during client setup. The screen, renderers and tick hooks are all bound to content
     * objects that already exist at this point.
     */
    public static void register(ClientRegistrar registrar) {
        ReactorContent reactor = DraconicNext.content().reactor;
        registrar.screen(reactor.menu.get(), ReactorScreen::new);
        registrar.blockEntityRenderer(reactor.coreEntity.get(), ReactorCoreRenderer::new);
        registrar.blockEntityRenderer(reactor.componentEntity.get(), ReactorComponentRenderer::new);
        registrar.specialItemModel(ReactorItemRenderer.TYPE, ReactorItemRenderer.Unbaked.MAP_CODEC);
        registrar.clientTick(ReactorFlash::tick);
        registrar.hudElement(DraconicNext.id("reactor_flash"), ReactorFlash::render);
        registrar.clientTick(ReactorCollapse::tick);
        // Goes through a static hook so the core block entity, which is shared code, never names a
        // client class. Each loaded core calls this from its tick.
        ReactorCoreBlockEntity.clientEffects = ReactorClientEffects::tick;
    }
}

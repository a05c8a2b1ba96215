package net.calvolor.draconicnext.common.wireless.client;

import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.render.energy.CrystalRenderer;
import net.calvolor.draconicnext.common.wireless.WirelessContent;

/**
 * Client-only registration for the wireless crystals: the crystal menu's screen, which relay and IO
 * crystals open too, and the block entity renderer that draws wireless crystals, their links and beams.
 */
public final class WirelessClient {

    private WirelessClient() {
    }

    public static void register(ClientRegistrar registrar) {
        WirelessContent content = WirelessContent.get();
        registrar.screen(content.menu.get(), CrystalScreen::new);
        registrar.blockEntityRenderer(content.entity.get(), CrystalRenderer::new);
    }
}

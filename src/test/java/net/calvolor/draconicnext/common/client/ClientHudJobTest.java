package net.calvolor.draconicnext.common.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The mod's HUD elements are registered with the loader's HUD, which the client's frame draws each tick. */
class ClientHudJobTest {
    @Test
    void hudElementsAreRegisteredAndDraw() {
        // Called only for its effect: the tests' server and client are up before the registry is
        // read.
        TestServer.get();
        for (String name : List.of("armor_hud", "reactor_flash", "guardian_title")) {
            HudElement element = HudElementRegistry.get(DraconicNext.id(name));
            // Checks the list the HUD draws, not only that the id resolves to an element.
            assertTrue(HudElementRegistry.elements().contains(element), name);
        }
        TestServer.tick(1); // a frame draws them
    }
}

package net.calvolor.draconicnext.common.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The mod's HUD elements are registered with the loader's HUD and draw when called. */
class ClientHudJobTest {
    @Test
    void hudElementsAreRegisteredAndDraw() {
        TestServer.get();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, TestServer.player().level().registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(TestServer.player().getUUID(), "Player"));
        try {
            for (String name : List.of("armor_hud", "reactor_flash", "guardian_title")) {
                HudElement element = HudElementRegistry.get(DraconicNext.id(name));
                assertNotNull(element, name);
                element.render(new GuiGraphicsExtractor(minecraft, new GuiRenderState()), minecraft.getDeltaTracker());
            }
        } finally {
            minecraft.player = null;
            minecraft.level = null;
        }
    }
}

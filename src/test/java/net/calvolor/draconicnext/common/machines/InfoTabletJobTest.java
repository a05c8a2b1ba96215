/*
 * Checks that using the info tablet opens InfoTabletScreen on the client while the server-side use
 * opens nothing. It also checks that the screen's first page holds text from the mod's language
 * file. The page text is read from the screen's private body field by reflection, and each line's
 * code points are joined into one string to compare its start.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.machines.client.InfoTabletScreen;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The info tablet: used on the client it opens the guide (the opener the client entrypoint installs), whose page reads as text. */
class InfoTabletJobTest {
    @AfterEach
    void tearDown() {
        // Leaves the client with no screen for later tests.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void useOpensTheGuideOnTheClientOnly() throws ReflectiveOperationException {
        TestServer.get();
        Minecraft client = Minecraft.getInstance();
        // Clears any screen first so the null check below reflects only the server-side use.
        client.setScreen(null);
        ItemStack tablet = new ItemStack(MachinesContent.get().infoTablet.get());

        // The server-side use must still consume the action.
        assertTrue(tablet.getItem().use(TestServer.get().overworld(), TestServer.player(), InteractionHand.MAIN_HAND).consumesAction());
        assertNull(client.screen(), "the server opens nothing");

        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        // The client player needs the tablet in hand for the client-side use.
        player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        assertTrue(tablet.getItem().use(level, player, InteractionHand.MAIN_HAND).consumesAction());
        InfoTabletScreen screen = assertInstanceOf(InfoTabletScreen.class, client.screen());

        // The open page (the overview) reads as text from the mod's language file.
        Field body = InfoTabletScreen.class.getDeclaredField("body");
        body.setAccessible(true);
        StringBuilder page = new StringBuilder();
        for (Object line : (List<?>) body.get(screen)) {
            ((FormattedCharSequence) line).accept((position, style, c) -> page.appendCodePoint(c) != null);
        }
        assertTrue(page.toString().startsWith("Welcome to Draconic Next. This tablet explains"), page.toString());
    }
}

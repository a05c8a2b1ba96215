package net.calvolor.draconicnext.common.armor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.Minecraft;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.ShieldHitPayload;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The server's shield-hit message reaches the client and starts the struck player's shield flash. */
class ClientShieldHitJobTest {
    @Test
    void shieldHitMessageStartsTheFlash() {
        TestServer.tick(20); // the flashes of earlier hits on the player have faded
        int id = Minecraft.getInstance().player.getId();
        // Flashes are keyed by entity id, so the payload only reaches the right flash if both
        // sides agree on the id.
        assertEquals(TestServer.player().getId(), id, "the local player has the server player's id");
        assertNull(ArmorClient.shieldFlash(id));
        DraconicNext.platform().sendToPlayer(TestServer.player(), new ShieldHitPayload(id, 0.5F));
        // One tick for the message to arrive and be handled on the client.
        TestServer.tick(1);
        ArmorClient.ShieldFlash flash = ArmorClient.shieldFlash(id);
        assertNotNull(flash, "no shield flash after the hit message");
        assertEquals(0.5F, flash.power(), 0.01F); // sent as a byte
    }
}

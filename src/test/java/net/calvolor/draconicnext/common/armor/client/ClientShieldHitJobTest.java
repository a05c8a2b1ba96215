package net.calvolor.draconicnext.common.armor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.ShieldHitPayload;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.Test;

/** The server's shield-hit message reaches the client and starts the struck player's shield flash. */
class ClientShieldHitJobTest {
    @Test
    void shieldHitMessageStartsTheFlash() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, TestServer.player().level().registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(TestServer.player().getUUID(), "Player"));
        minecraft.player.snapTo(900_200.5, 64, 0.5);
        minecraft.level.addFreshEntity(minecraft.player);
        try {
            int id = minecraft.player.getId();
            assertNull(ArmorClient.shieldFlash(id));
            DraconicNext.platform().sendToPlayer(TestServer.player(), new ShieldHitPayload(id, 0.5F));
            TestServer.tick(1);
            ArmorClient.ShieldFlash flash = ArmorClient.shieldFlash(id);
            assertNotNull(flash, "no shield flash after the hit message");
            assertEquals(0.5F, flash.power(), 0.01F); // sent as a byte
        } finally {
            minecraft.player = null;
            minecraft.level = null;
        }
    }
}

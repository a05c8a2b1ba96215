// Stand-in for Minecraft's ServerPlayer (not served here): a Player on the server, with its connection (the packets
// sent to it), its game mode handler, the menus it opens (closed on the tick where they are no longer valid) and the
// system messages it receives.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /** Null for players without a client (fake players); the host sets it for a joined player. */
    public ServerGamePacketListenerImpl connection;
    /** Set when the player's motion was changed on the server (nothing reads it here). */
    public boolean needsSync;
    private final List<Message> messages = new ArrayList<>();
    private int containerCounter;
    private Component menuTitle = Component.empty();
    private boolean ignoreFallDamageFromCurrentImpulse;
    private Vec3 currentImpulseImpactPos;
    private int postImpulseGraceTime;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Called on the new player made when this one respawns or changes dimension (alive: it did not die).
     * What carries over is the host's business; mods hook in here.
     */
    public void restoreFrom(ServerPlayer original, boolean alive) {
    }

    // ---- impulses (mace and spear launches): kept as state, no fall-damage rules here

    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore, Vec3 impactPos) {
        this.ignoreFallDamageFromCurrentImpulse = ignore;
        this.currentImpulseImpactPos = ignore ? impactPos : null;
    }

    public boolean isIgnoringFallDamageFromCurrentImpulse() {
        return ignoreFallDamageFromCurrentImpulse;
    }

    public Vec3 getCurrentImpulseImpactPos() {
        return currentImpulseImpactPos;
    }

    public void applyPostImpulseGraceTime(int ticks) {
        this.postImpulseGraceTime = Math.max(postImpulseGraceTime, ticks);
    }

    public int getPostImpulseGraceTime() {
        return postImpulseGraceTime;
    }

    public void stopFallFlying() {
        setFallFlying(false);
    }

    /** A tick; the open menu closes once it is no longer valid for the player (out of reach, its block gone). */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Builds the provider's menu with the next container id and makes it this player's open menu. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    /** The title of the open menu, as its screen shows it on the client. */
    public Component menuTitle() {
        return menuTitle;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Keeps the message (overlay: the action bar) for the host to show. */
    public void sendSystemMessage(Component message, boolean overlay) {
        synchronized (messages) {
            messages.add(new Message(message, overlay));
            if (messages.size() > 256) messages.remove(0);
        }
    }

    /** The system messages received so far (a copy). */
    public List<Message> receivedMessages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    public record Message(Component text, boolean overlay) {
    }
}

/*
 * Wires the transport features into the client. register fills two static hooks on common-side
 * classes: one opens the advanced dislocator screen and one sends bound-link queries to the
 * server. It also registers the place-item key, a per-tick handler and the renderers. The tick
 * handler turns queued presses of the place key into server payloads. scroll turns shift-scrolling
 * with an advanced dislocator into a cycle request.
 */
package net.calvolor.draconicnext.common.transport.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.DEClientSetup;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorItem;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorPayload;
import net.calvolor.draconicnext.common.transport.BoundLinkCache;
import net.calvolor.draconicnext.common.transport.BoundLinkQueryPayload;
import net.calvolor.draconicnext.common.transport.PlaceItemPayload;
import net.calvolor.draconicnext.common.transport.TransportContent;
import org.lwjgl.glfw.GLFW;

/** Client-side registration, key handling and scroll handling for the transport features. */
public final class TransportClient {
    /**
     * Defaults to the P key, in the DEClientSetup.KEYS category.
     */
    public static final KeyMapping PLACE_ITEM = new KeyMapping("key.draconicnext.placeItem",
            GLFW.GLFW_KEY_P, DEClientSetup.KEYS);

    private TransportClient() {
    }

    public static void register(ClientRegistrar registrar) {
        var content = TransportContent.get();
        // Common code calls these hooks instead of naming client classes, so register must run
        // before either hook is used.
        AdvancedDislocatorItem.openScreen = TransportClient::openAdvancedScreen;
        BoundLinkCache.requester = id -> DraconicNext.platform().sendToServer(new BoundLinkQueryPayload(id));
        registrar.keyMapping(PLACE_ITEM);
        registrar.clientTick(TransportClient::tick);
        registrar.blockEntityRenderer(content.placedItemEntity.get(), PlacedItemRenderer::new);
        registrar.entityRenderer(content.manipulatorEntity.get(), EnderEnergyManipulatorRenderer::new);
        registrar.specialItemModel(EnderEnergyManipulatorItemRenderer.TYPE,
                EnderEnergyManipulatorItemRenderer.Unbaked.MAP_CODEC);
    }

    /**
     * Opens the screen only while a player exists and AdvancedDislocatorItem.held finds a
     * dislocator, so a late call with no dislocator does nothing.
     */
    private static void openAdvancedScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && !AdvancedDislocatorItem.held(minecraft.player).isEmpty()) {
            minecraft.gui.setScreen(new AdvancedDislocatorScreen());
        }
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // The loop drains every press queued since the last tick. Presses made while a screen is
        // open or the crosshair is off a block are used up without sending anything.
        while (PLACE_ITEM.consumeClick()) {
            if (minecraft.player != null && minecraft.gui.screen() == null
                    && minecraft.hitResult instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK) {
                DraconicNext.platform().sendToServer(PlaceItemPayload.INSTANCE);
            }
        }
    }

    /** Shift-scroll with an advanced dislocator in the main hand cycles its selection; true consumes the wheel event. */
    public static boolean scroll(double amount) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // A zero amount, a spectator, an open screen, not sneaking or no dislocator in the main
        // hand all return false, which leaves the wheel event to normal handling.
        if (amount != 0.0 && player != null && !player.isSpectator()
                && minecraft.gui.screen() == null && player.isShiftKeyDown()
                && player.getMainHandItem().getItem() instanceof AdvancedDislocatorItem) {
            // Wheel up, a positive amount, sends a step of -1, and wheel down sends +1. The index
            // argument is 0 for a cycle.
            DraconicNext.platform().sendToServer(AdvancedDislocatorPayload.of(
                    AdvancedDislocatorPayload.Action.CYCLE, 0, amount > 0.0D ? -1 : 1));
            return true;
        }
        return false;
    }
}

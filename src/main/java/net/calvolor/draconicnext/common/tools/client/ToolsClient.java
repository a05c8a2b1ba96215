/*
 * Registers the tool module's client side: four key bindings, a per-tick handler, the junk filter
 * screens, the arrow shockwave renderer and the Control-key hook used by tooltips. Each client
 * tick drains the queued key presses and turns them into the config screen or into
 * ToolActionPayload messages for the server. Every tenth game tick it also draws marker particles
 * over the blocks the held mining tool's area mode would break. The key fields are shared:
 * register hands them to the registrar, and tick reads their clicks.
 */
package net.calvolor.draconicnext.common.tools.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.client.ArmorClient;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.DEClientSetup;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.JunkFilterMenu;
import net.calvolor.draconicnext.common.tools.ToolActionPayload;
import net.calvolor.draconicnext.common.tools.ToolItem;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.common.tools.ToolsContent;

import org.lwjgl.glfw.GLFW;

public final class ToolsClient {
    public static final KeyMapping TOOL_CONFIG = new KeyMapping("key.draconicnext.toolConfig",
            GLFW.GLFW_KEY_C, DEClientSetup.KEYS);
    public static final KeyMapping PROFILE = new KeyMapping("key.draconicnext.toolProfileChange",
            GLFW.GLFW_KEY_BACKSLASH, DEClientSetup.KEYS);
    /**
     * The two area-cycling bindings have no default key and do nothing until the player binds
     * them.
     */
    public static final KeyMapping CYCLE_DIG_AOE = new KeyMapping("key.draconicnext.cycleDigAOE",
            InputConstants.UNKNOWN.getValue(), DEClientSetup.KEYS);
    public static final KeyMapping CYCLE_ATTACK_AOE = new KeyMapping("key.draconicnext.cycleAttackAOE",
            InputConstants.UNKNOWN.getValue(), DEClientSetup.KEYS);

    private ToolsClient() {}

    public static void register(ClientRegistrar client) {
        for (KeyMapping key : new KeyMapping[] {
                TOOL_CONFIG, PROFILE, CYCLE_DIG_AOE, CYCLE_ATTACK_AOE}) {
            client.keyMapping(key);
        }
        client.clientTick(ToolsClient::tick);
        for (Supplier<MenuType<JunkFilterMenu>> kind : ToolsContent.get().junkFilterMenus) {
            client.screen(kind.get(), JunkFilterScreen::new);
        }
        client.entityRenderer(ToolsContent.get().arrowShockwave.get(), ArrowShockwaveRenderer::new);
        // Installs the live Control-key check that ToolTooltips reads through its supplier.
        ToolTooltips.controlDown = () -> Minecraft.getInstance().hasControlDown(); }

    private static void tick() {
        // Nothing runs until both a player and a level exist.
        Minecraft minecraft = Minecraft.getInstance(); LocalPlayer player = minecraft.player; if (player == null || minecraft.level == null) return;
        // Key actions only fire with no screen open. Presses made while a screen is up are still
        // drained by the loops below, so they are dropped rather than replayed when the screen
        // closes.
        boolean openWorld = minecraft.gui.screen() == null;
        ItemStack held = player.getMainHandItem();
        while (TOOL_CONFIG.consumeClick()) {
            if (openWorld) minecraft.gui.setScreen(new ToolConfigScreen()); }
        // The profile key is shared with armor, so when ArmorClient claims it the press is
        // swallowed here.
        while (PROFILE.consumeClick()) {
            if (openWorld && !ArmorClient.armorProfileClaimsToolKey(minecraft))
                send(new ToolActionPayload(ToolActionPayload.Action.NEXT_PROFILE)); }
        while (CYCLE_DIG_AOE.consumeClick()) {
            // Sneaking sends 1.0 as the payload's number instead of 0.0.
            if (openWorld) send(new ToolActionPayload(ToolActionPayload.Action.CYCLE_DIG_AOE, "",
                    player.isShiftKeyDown() ? 1.0 : 0.0)); }
        while (CYCLE_ATTACK_AOE.consumeClick()) {
            if (openWorld) send(new ToolActionPayload(ToolActionPayload.Action.CYCLE_ATTACK_AOE, "",
                    player.isShiftKeyDown() ? 1.0 : 0.0)); }
        // Mining-area preview: marker dots on the blocks the AOE mode would
        // break, refreshed every 10 ticks.
        if (minecraft.level.getGameTime() % 10L == 0) previewDigArea(minecraft, held); }

    private static void send(ToolActionPayload payload) {
        DraconicNext.platform().sendToServer(payload); }

    private static final DustParticleOptions MARKER =
            new DustParticleOptions(0x00FFFF, 0.6F);

    /**
     * Shows markers only for a held mining ToolItem with its showDigAOE flag on, aimed at a block
     * the tool is effective on. miningArea gives two opposite corners, or null for no area. Each
     * block in that box that the tool is effective on, and whose neighbour on the hit face is
     * empty, gets one particle, up to 400 per refresh. Each particle sits 0.55 out from the block
     * centre along the face, 0.05 past the surface: a hit on the top face of (10, 64, 10) places
     * it at (10.5, 65.05, 10.5).
     */
    private static void previewDigArea(Minecraft minecraft, ItemStack held) {
        if (!(held.getItem() instanceof ToolItem tool)) return;
        if (!tool.type().mining() || !ConfigurableItem.flag(held, "showDigAOE")) return;
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        ClientLevel level = minecraft.level;
        BlockPos origin = hit.getBlockPos();
        if (!tool.effective(level.getBlockState(origin))) return;
        Direction face = hit.getDirection();
        BlockPos[] range = tool.miningArea(held, origin, face);
        if (range == null) return;
        int shown = 0;
        for (BlockPos pos : BlockPos.betweenClosed(range[0], range[1])) {
            if (shown >= 400) break;
            if (!tool.effective(level.getBlockState(pos))
                    || !level.isEmptyBlock(pos.relative(face))) continue;
            level.addParticle(MARKER,
                    pos.getX() + 0.5 + face.getStepX() * 0.55,
                    pos.getY() + 0.5 + face.getStepY() * 0.55,
                    pos.getZ() + 0.5 + face.getStepZ() * 0.55, 0, 0, 0);
            shown++; }
    }
}

/*
 * Client half of the armor: register wires four key mappings, a per-tick hook, the HUD element,
 * the arrow renderer and a bow property, and must run before any of these take effect. Each tick
 * advances a private counter, drops shield hits older than the flash window, advances the HUD and
 * drains key presses into server action payloads, local flight toggles or the config screen.
 * Server payloads update the shared strain value and a per-entity hit table keyed by entity id.
 * The renderer reads that table through shieldFlash, which fades each hit out over the window.
 */
package net.calvolor.draconicnext.common.armor.client;

import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.ArmorActionPayload;
import net.calvolor.draconicnext.common.armor.ArmorContent;
import net.calvolor.draconicnext.common.armor.ArmorSettings;
import net.calvolor.draconicnext.common.armor.ShieldHitPayload;
import net.calvolor.draconicnext.common.armor.ShieldStatePayload;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.DEClientSetup;
import net.calvolor.draconicnext.common.tools.client.ToolConfigScreen;
import net.calvolor.draconicnext.common.tools.client.ToolsClient;

public final class ArmorClient {

    /** How long a shield hit keeps flashing, in ticks. */
    private static final int SHIELD_FLASH_TICKS = 17;

    private ArmorClient() {
    }

    private static final class Keys {

        /**
         * An unknown key value leaves the mapping unbound until the player assigns it; only the
         * profile key has a default binding.
         */
        static final KeyMapping TOGGLE_FLIGHT = key("toggleFlight", InputConstants.UNKNOWN.getValue());
        static final KeyMapping TOGGLE_SHIELDS = key("toggleShields", InputConstants.UNKNOWN.getValue());
        static final KeyMapping ARMOR_PROFILE = key("armorProfileChange", 92); // BACKSLASH
        static final KeyMapping ARMOR_CONFIG = key("armorConfig", InputConstants.UNKNOWN.getValue());

        private static KeyMapping key(String name, int key) {
            // Names become translation keys such as "key.draconicnext.toggleFlight", all grouped
            // under one category.
            return new KeyMapping("key.draconicnext." + name, key, DEClientSetup.KEYS);
        }
    }

    /**
     * The tick field holds the counter value when the hit arrived, and the expiry rule and fade
     * both measure age from it.
     */
    private record Hit(float power, long tick) {
    }

    public record ShieldFlash(float power, float alpha) {
    }

    /**
     * A new hit on the same entity replaces the old entry, so its flash restarts at full strength.
     */
    private static final Int2ObjectOpenHashMap<Hit> SHIELD_HITS = new Int2ObjectOpenHashMap<>();
    private static long ticks;

    /**
     * Holds the last reported entropy until another shield-state payload replaces it.
     */
    private static float localStrain;

    public static float localStrain() {
        return localStrain;
    }

    public static void onShieldState(ShieldStatePayload payload) {
        localStrain = payload.entropy();
    }

    public static void register(ClientRegistrar registrar) {
        registrar.keyMapping(Keys.TOGGLE_FLIGHT);
        registrar.keyMapping(Keys.TOGGLE_SHIELDS);
        registrar.keyMapping(Keys.ARMOR_PROFILE);
        registrar.keyMapping(Keys.ARMOR_CONFIG);
        registrar.clientTick(ArmorClient::tick);
        registrar.hudElement(DraconicNext.id("armor_hud"), ArmorHud::render);
        registrar.entityRenderer(ArmorContent.get().arrow.get(), CustomArrowRenderer::new);
        registrar.rangeSelectProperty(BowDrawProperty.ID, BowDrawProperty.MAP_CODEC);
    }

    private static void tick() {
        ticks++;
        // A hit stamped at 100 survives through counter value 117 and is dropped at 118, since 118
        // − 100 = 18 exceeds 17.
        SHIELD_HITS.values().removeIf(hit -> ticks - hit.tick > SHIELD_FLASH_TICKS);

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Runs before the null check so the HUD faders keep counting even without a player.
        ArmorHud.tick(player);
        if (player == null) {
            return;
        }
        // No gameplay keys while a menu is open; presses are still consumed.
        boolean free = minecraft.gui.screen() == null;

        // Each loop drains every queued press, even with a menu open, so presses cannot pile up
        // and fire all at once after the menu closes.
        while (Keys.TOGGLE_FLIGHT.consumeClick()) {
            if (free) {
                toggleFlight(player);
            }
        }
        while (Keys.TOGGLE_SHIELDS.consumeClick()) {
            if (free) {
                send(ArmorActionPayload.Action.TOGGLE_SHIELDS);
            }
        }
        while (Keys.ARMOR_PROFILE.consumeClick()) {
            if (free && armorProfilePressed(minecraft)) {
                send(ArmorActionPayload.Action.CYCLE_ARMOR_PROFILES);
            }
        }
        while (Keys.ARMOR_CONFIG.consumeClick()) {
            if (free) {
                minecraft.gui.setScreen(new ToolConfigScreen());
            }
        }
    }

    /**
     * When the armor-profile key shares its binding with the tool-profile key,
     * only Alt-taps cycle armor profiles; plain taps are left to the tool.
     */
    private static boolean armorProfilePressed(Minecraft minecraft) {
        // With separate bindings any press counts; with a shared binding only presses with Alt
        // held count.
        return !Keys.ARMOR_PROFILE.same(ToolsClient.PROFILE) || minecraft.hasAltDown();
    }

    /**
     * True when the armor-profile key shares the tool-profile binding and Alt is
     * held, so the press belongs to the armor profile rather than the tool.
     */
    public static boolean armorProfileClaimsToolKey(Minecraft minecraft) {
        // The mirror of armorProfilePressed, letting the tool side skip presses that belong to the
        // armor.
        return Keys.ARMOR_PROFILE.same(ToolsClient.PROFILE) && minecraft.hasAltDown();
    }

    private static void send(ArmorActionPayload.Action action) {
        DraconicNext.platform().sendToServer(ArmorActionPayload.of(action));
    }

    private static void toggleFlight(Player player) {
        Abilities abilities = player.getAbilities();
        // Players who may not fly are left untouched.
        if (!abilities.mayfly) {
            return;
        }
        abilities.flying = !abilities.flying;
        if (abilities.flying && player.onGround()) {
            // Lift slightly off the ground so flight starts at once.
            player.setPos(player.getX(), player.getY() + 0.05, player.getZ());
            // Vertical motion is zeroed so the lift is not undone by the current fall speed.
            player.setDeltaMovement(player.getDeltaMovement().x, 0, player.getDeltaMovement().z);
        }
        player.onUpdateAbilities();
    }

    public static void onShieldHit(ShieldHitPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ids that resolve to nothing, or to a non-player entity, are ignored.
        if (minecraft.level == null || !(minecraft.level.getEntity(payload.entityId()) instanceof Player hit)) {
            return;
        }
        SHIELD_HITS.put(hit.getId(), new Hit(payload.power(), ticks));
        if (!ArmorSettings.get().disableShieldHitSound()) {
            minecraft.level.playLocalSound(hit.getX() + 0.5, hit.getY() + 0.5, hit.getZ() + 0.5,
                    ArmorContent.get().shieldStrike.get(),
                    SoundSource.PLAYERS, 0.8F,
                    0.6F + 0.5F * payload.power() + minecraft.level.getRandom().nextFloat() * 0.08F,
                    false);
        }
    }

    /** The fading shield flash for an entity struck within the last few ticks, or null. */
    static ShieldFlash shieldFlash(int entityId) {
        Hit hit = SHIELD_HITS.get(entityId);
        if (hit == null) {
            return null;
        }
        // The partial tick smooths the fade between ticks: a hit at 100, read at counter 108 with
        // partial 0.5, has age 8.5.
        float age = ticks - hit.tick + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Continuing that case, alpha is (17 − 8.5) / 17 = 0.5; max keeps it from going below zero
        // at the end of the window.
        return new ShieldFlash(hit.power, Math.max(0, (SHIELD_FLASH_TICKS - age) / SHIELD_FLASH_TICKS));
    }

}

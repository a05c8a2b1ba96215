package net.calvolor.draconicnext.common.armor.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.world.entity.player.Player;
import net.calvolor.draconicnext.common.armor.ArmorSummary;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.tools.client.HudConfigScreen;

import org.joml.Matrix3x2fStack;

public final class ArmorHud {

    private ArmorHud() {
    }

    /** The 128×128 HUD spritesheet. */
    private static final Sheet ART = Sheet.gui("hud", 128, 128);

    private static final class Fader {

        /** Ticks held at full opacity after a wake. */
        static final int HOLD = 50;

        /**
         * Ticks of fading after the hold, so a group settles at rest 70 ticks after its last wake.
         */
        static final int FADE = 20;
        /** Starts fully faded. */
        private int quiet = HOLD + FADE;

        void wake() {
            quiet = 0;
        }

        void tick() {
            // Capped so an idle group stays at rest and the counter stops growing.
            if (quiet < HOLD + FADE) {
                quiet++;
            }
        }

        /**
         * The opacity for this frame: full while awake, a smooth settle after
         * the hold, ending at the resting value — 100% never reappears while
         * the group stays quiet.
         */
        float opacity(int fadeMode, float partial) {
            float resting = HudSettings.restingOpacity(fadeMode);
            // t stays 0 through the hold, then ramps to 1 over FADE ticks. For example, quiet 60
            // at partial 0 gives t 0.5, smoothstep 0.5, and an opacity halfway to resting.
            float t = Math.clamp((quiet + partial - HOLD) / FADE, 0, 1);
            return 1 + (resting - 1) * (t * t * (3 - 2 * t)); // smoothstep
        }
    }

    private static final Fader INFO = new Fader();
    private static final Fader ARMOR = new Fader();

    /**
     * The gauges chase the real values: eased rather than jumping, so a hit
     * visibly drains the shield and energy refills on screen.
     */
    private static final Eased SHIELD = new Eased(80f);

    private static final Eased STRAIN = new Eased(80f);
    private static final Eased ENERGY = new Eased(80f);

    /** The last observed values (for wake detection) and what is drawn. */
    private static List<String> info = List.of();

    private static boolean wearing;
    private static float points, maxPoints, strain;
    private static long energy, maxEnergy;

    static void tick(Player player) {
        INFO.tick();
        ARMOR.tick();
        if (player == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        List<String> next;
        if (minecraft.gui.screen() instanceof HudConfigScreen) {
            next = HudInfo.placeholder();
            // Keep everything fully visible while the HUD is being set up.
            INFO.wake();
            ARMOR.wake();
        } else {
            // Any other open screen yields no lines, which hides the info box.
            next = minecraft.gui.screen() == null ? HudInfo.lines(player) : List.of();
        }
        if (!next.equals(info)) {
            INFO.wake(); // even from empty: a block entering range is news
        }
        info = next;

        ArmorSummary summary = ArmorSummary.of(player);
        // A null summary means nothing to draw; the previous gauge values are left as they were.
        wearing = summary != null;
        if (!wearing) {
            return;
        }
        float nextStrain = ArmorClient.localStrain();
        // maxEnergy is not compared, so a change in capacity alone does not wake the gauges.
        if (summary.points != points || summary.maxPoints != maxPoints || nextStrain != strain
                || summary.energy != energy) {
            ARMOR.wake(); // shield, strain or energy changed
        }
        points = summary.points;
        maxPoints = summary.maxPoints;
        strain = nextStrain;
        energy = summary.energy;
        maxEnergy = summary.maxEnergy;
    }

    public static void render(GuiGraphicsExtractor g) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gameRenderer.gameRenderState().guiRenderState.isHudHidden
                || minecraft.getDebugOverlay().showDebugScreen()
                || minecraft.gui.screen() instanceof ChatScreen) {
            // Hidden with the rest of the HUD, on the debug screen and while chatting.
            return;
        }

        HudSettings settings = HudSettings.get();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int screenW = g.guiWidth(), screenH = g.guiHeight();

        if (settings.infoShown && !info.isEmpty()) {
            float alpha = INFO.opacity(settings.infoFade, partial);
            if (alpha > 0.01F) {
                // Positions are in thousandths of the screen and scale is in percent. An infoX of
                // 500 on a 320-wide screen anchors at 160.
                infoBox(g, info,
                        settings.infoX * screenW / 1000, settings.infoY * screenH / 1000,
                        settings.infoScale / 100F, alpha, screenW, screenH);
            }
        }
        if (settings.armorShown && wearing) {
            float alpha = ARMOR.opacity(settings.armorFade, partial);
            if (alpha > 0.01F) {
                gauges(g, settings.armorX * screenW / 1000, settings.armorY * screenH / 1000,
                        settings.armorScale / 100F, settings.armorRotated, settings.armorNumbers, alpha);
            }
        }
    }

    // — the block-info box ————————————————————————————

    /** Draws the lines in a panel beside the anchor, moved back on screen where it would overflow. */
    private static void infoBox(GuiGraphicsExtractor g, List<String> lines, int anchorX, int anchorY,
            float scale, float alpha, int screenW, int screenH) {
        Font font = Paint.font();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(scale, scale);
        // Anchor and screen bounds are divided by the scale because drawing happens in the scaled
        // pose.
        int x = (int) (anchorX / scale), y = (int) (anchorY / scale);
        int screenW2 = (int) (screenW / scale), screenH2 = (int) (screenH / scale);

        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        // Ten pixels per line, less the gap under the last line; 3 lines give 28.
        int height = lines.size() * 10 - 2;
        int bx = x + 12, by = y - 12;
        if (bx + width > screenW2) {
            // Flips the box to the left of the anchor, so its right edge ends 16 pixels before the
            // anchor.
            bx -= 28 + width;
        }
        // Pushes the box up to leave 6 pixels below it. Only overflow at the bottom is corrected.
        if (by + height + 6 > screenH2) {
            by = screenH2 - height - 6;
        }

        panel(g, bx, by, width, height, alpha);
        // Maps opacity 0–1 to a text alpha of 16–255; 0.5 gives 136.
        int textColor = (Math.min(255, (int) (alpha * 240) + 16) << 24) | 0xFFFFFF;
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), bx, by + i * 10, textColor, true);
        }
        pose.popMatrix();
    }

    /**
     * A tooltip-style box: a dark background with a gradient border, all
     * faded by the given opacity.
     */
    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        int shadow = Paint.fade(0xF0100010, alpha);
        int hiTop = Paint.fade(0x505000FF, alpha);
        int hiBottom = Paint.fade(0x5028007F, alpha);
        Paint.fill(g, x - 3, y - 4, w + 6, 1, shadow);
        Paint.fill(g, x - 3, y + h + 3, w + 6, 1, shadow);
        Paint.fill(g, x - 3, y - 3, w + 6, h + 6, shadow);
        Paint.fill(g, x - 4, y - 3, 1, h + 6, shadow);
        Paint.fill(g, x + w + 3, y - 3, 1, h + 6, shadow);
        Paint.gradient(g, x - 3, y - 2, 1, h + 4, hiTop, hiBottom);
        Paint.gradient(g, x + w + 2, y - 2, 1, h + 4, hiTop, hiBottom);
        Paint.fill(g, x - 3, y - 3, w + 6, 1, hiTop);
        Paint.fill(g, x - 3, y + h + 2, w + 6, 1, hiBottom);
    }

    // — the shield + energy gauges ————————————————————

    /**
     * The shield-points bar fills bottom-up, with shield strain and energy as
     * two slim strips alongside. All levels ease to their values.
     */
    private static void gauges(GuiGraphicsExtractor g, int x, int y, float scale, boolean sideways, boolean numbers,
            float alpha) {
        int tint = Paint.alpha(0xFFFFFF, alpha);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);

        if (sideways) {
            // The header strip is drawn upright; the bar is then turned on its side.
            ART.stretch(g, -15, 1, 14, 16, 2, 0, 13, 15, tint);
            // Shifting by 104, the frame's length, places the turned bar at x 0–104, y 0–15 from
            // the anchor, with its bottom end at the anchor.
            pose.translate(104, 0);
            pose.rotate(1.5707964F); // 90° clockwise
        } else {
            ART.stretch(g, 1, 105, 15, 17, 2, 0, 13, 15, tint);
        }

        // A zero maximum draws an empty gauge instead of dividing by zero.
        int shieldLevel = level(SHIELD, maxPoints <= 0 ? 0 : points / maxPoints);
        int strainLevel = level(STRAIN, strain);
        // Energies are longs, so the ratio is taken in double.
        int energyLevel = level(ENERGY, maxEnergy <= 0 ? 0 : (float) ((double) energy / maxEnergy));

        ART.draw(g, 0, 0, 0, 15, 17, 104, tint); // the frame around the tubes
        // Each fill starts 102 − level down and samples the sprite at the same offset, so it grows
        // from the tube's bottom; level 100 starts at y 2.
        ART.draw(g, 2, 102 - shieldLevel, 17, 100 - shieldLevel, 7, shieldLevel, tint);
        ART.draw(g, 10, 102 - strainLevel, 25, 100 - strainLevel, 2, strainLevel, tint);
        ART.draw(g, 13, 102 - energyLevel, 28, 100 - energyLevel, 2, energyLevel, tint);

        if (numbers) {
            if (sideways) {
                // Undoing the rotation leaves the 104 shift in place, which is why the sideways
                // readout uses negative x; −52 is the bar's centre.
                pose.rotate(-1.5707964F); // numbers stay upright in this pose
            }
            readout(g, sideways, Math.min(255, (int) (alpha * 240) + 16) << 24);
        }
        pose.popMatrix();
    }

    /** An eased level in 0–100. */
    private static int level(Eased eased, float target) {
        return Math.round(eased.follow(Math.clamp(target, 0, 1)) * 100F);
    }

    /** The live readouts: shield points, energy and strain. */
    private static void readout(GuiGraphicsExtractor g, boolean sideways, int alpha) {
        Font font = Paint.font();
        String shield = (int) points + "/" + (int) maxPoints, fe = "FE: " + Fmt.compact(energy),
                en = "EN: " + Math.round(strain * 100) + "%";
        if (!sideways) {
            g.text(font, shield, 18, 74, alpha | 0xFFFFFF, true);
            g.text(font, fe, 18, 84, alpha | 0xFFFFFF, true);
            g.text(font, en, 18, 94, alpha | 0xFFFFFF, true);
        } else {
            // Sideways: the shield value centred on the bar, strain and energy below it.
            g.text(font, shield, -52 - font.width(shield) / 2, 2, alpha | 0xFF, false);
            g.text(font, en, -font.width(en), 18, alpha | 0xFFFFFF, true);
            g.text(font, fe, -102, 18, alpha | 0xFFFFFF, true);
        }
    }
}

/*
 * Edits a Particle Generator's settings through a local draft that mirrors the menu's synced
 * settings. The draft is null until the menu is ready. init builds the widgets for the current
 * page from the draft. Releasing a slider calls commit, which folds the slider's value into a new
 * settings object and sends the whole set to the server. The type and collision buttons send at
 * once. While a slider handle is down, the screen sends every drag to that slider through the held
 * field.
 */
package net.calvolor.draconicnext.common.client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.menu.ParticleMenu;
import net.calvolor.draconicnext.common.particle.ParticleSettingsPayload;

/**
 * The Particle Generator's four-page screen: colour, motion and gravity, spawn
 * offsets and scale, then delay, life, fade, type and collision. A slider sends
 * the whole configuration when its handle is released; during a drag only the
 * slider itself changes.
 */
public final class ParticleScreen extends UiMenuScreen<ParticleMenu> {
    private static final Sheet ART = Sheet.gui("particle_generator");
    private static final String KEY = "gui.particleGenerator.";
    private static final int PAGES = 4;
    private static final int TYPES = 5;
    /**
     * Static, so the chosen page is kept across every instance of this screen and reappears when
     * it is reopened.
     */
    private static int page = 1;

    /** Local copy of the settings, edited here and sent to the server. */
    private ParticleSettings draft;
    /**
     * The slider under the mouse between click and release. onClick sets it, and the screen sends
     * drags and the release to it.
     */
    private RangeSlider held;

    public ParticleScreen(ParticleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 210, 145);
    }

    @Override
    protected void init() {
        super.init();
        // Widgets are rebuilt here, so any old held slider no longer belongs to the screen.
        held = null;
        if (this.draft == null && this.menu.ready()) {
            this.draft = this.menu.settings();
        }

        int x = this.leftPos;
        int y = this.topPos;
        if (page > 1) {
            // Paging buttons are added before the draft check, so the pages can be turned even
            // before the settings arrive.
            this.addRenderableWidget(Button.vanilla(x + 5, y + imageHeight - 25, 20, 20, "<").onPress(() -> this.turn(-1)));
        }
        if (page < PAGES) {
            this.addRenderableWidget(Button.vanilla(x + imageWidth - 25, y + imageHeight - 25, 20, 20, ">").onPress(() -> this.turn(1)));
        }
        if (this.draft == null) {
            return; // settings not synced yet; refresh() rebuilds once they arrive
        }

        // Four widget rows, each 25 pixels below the last.
        int[] rows = {y + 20, y + 45, y + 70, y + 95};
        switch (page) {
            case 2 -> {
                slider(rows[0], "motionX", ParticleSettings.Attribute.MOTION_X, 3);
                slider(rows[1], "motionY", ParticleSettings.Attribute.MOTION_Y, 3);
                slider(rows[2], "motionZ", ParticleSettings.Attribute.MOTION_Z, 3);
                slider(rows[3], "gravity", ParticleSettings.Attribute.GRAVITY, 3);
            }
            case 3 -> {
                slider(rows[0], "spawnX", ParticleSettings.Attribute.SPAWN_X, 2);
                slider(rows[1], "spawnY", ParticleSettings.Attribute.SPAWN_Y, 2);
                slider(rows[2], "spawnZ", ParticleSettings.Attribute.SPAWN_Z, 2);
                slider(rows[3], "scale", ParticleSettings.Attribute.SCALE, 2);
            }
            case 4 -> {
                // Delay is a single value, not a range.
                this.addRenderableWidget(new RangeSlider(x + 5, rows[0], Fmt.tr(KEY + "delay"), null,
                        1.0D, 200.0D, 0, false, this.draft.delay(), 0.0D));
                slider(rows[1], "life", ParticleSettings.Attribute.LIFE, 0);
                slider(rows[2], "fade", ParticleSettings.Attribute.FADE, 0);

                this.addRenderableWidget(Button.vanilla(x + 5, rows[3], 98, 20, "")
                        .label(() -> Fmt.tr(KEY + "type") + ": " + Fmt.tr(KEY + "type" + this.draft.type()))
                        .onPress(() -> send(new ParticleSettings(draft.ranges(), draft.delay(), (draft.type() + 1) % TYPES, draft.collision()))));
                this.addRenderableWidget(Button.vanilla(x + 107, rows[3], 98, 20, "")
                        .label(() -> Fmt.tr(KEY + "collision") + ": " + Fmt.tr(this.draft.collision() ? "options.on" : "options.off"))
                        .onPress(() -> send(new ParticleSettings(draft.ranges(), draft.delay(), draft.type(), !draft.collision()))));
            }
            // Page 1, the colour page.
            default -> {
                slider(rows[0], "red", ParticleSettings.Attribute.RED, 0);
                slider(rows[1], "green", ParticleSettings.Attribute.GREEN, 0);
                slider(rows[2], "blue", ParticleSettings.Attribute.BLUE, 0);
                slider(rows[3], "alpha", ParticleSettings.Attribute.ALPHA, 0);
            }
        }
    }

    private void slider(int y, String key, ParticleSettings.Attribute attribute, int decimals) {
        ParticleSettings.Range range = this.draft.ranges().get(attribute.ordinal());
        // Scale's lower bound is raised to 0.01 here instead of using the attribute's own minimum.
        double min = attribute == ParticleSettings.Attribute.SCALE ? 0.01D : attribute.min;
        this.addRenderableWidget(new RangeSlider(this.leftPos + 5, y, Fmt.tr(KEY + key), attribute, min, attribute.max,
                decimals, true, range.base(), range.random()));
    }

    private void turn(int pages) {
        page = Math.clamp(page + pages, 1, PAGES);
        // The screen rebuilds its widgets, which runs init again and lays out the new page.
        this.rebuildWidgets();
    }

    /** Updates the local draft and sends it to the server. */
    private void send(ParticleSettings settings) {
        this.draft = settings;
        DraconicNext.platform().sendToServer(new ParticleSettingsPayload(this.menu.position(), settings));
    }

    /** A handle settled: fold its value into the draft and send the whole set. */
    private void commit(RangeSlider slider) {
        try {
            if (slider.attribute == null) {
                // Delay is rounded and held to 1 to 200, so a base of 37.6 becomes 38.
                send(new ParticleSettings(this.draft.ranges(), Math.clamp(Math.round(slider.base), 1, 200), this.draft.type(), this.draft.collision()));
                return;
            }
            ParticleSettings.Attribute attribute = slider.attribute;
            double base = Math.clamp(slider.base, attribute.min, attribute.max);
            // The spread is measured from the unclamped end and kept within what fits above the
            // base.
            double spread = Math.clamp(slider.end - base, 0.0D, attribute.max - base);
            if (attribute.integer) {
                base = Math.rint(base);
                // For integer attributes the base rounds to the nearest value, with halves going
                // to even, and the spread is floored. A base of 12.5 with its end at 20.9 becomes
                // 12 and 8.
                spread = Math.floor(spread);
            }
            // The draft's list is copied, so a failure below leaves the draft unchanged.
            List<ParticleSettings.Range> ranges = new ArrayList<>(this.draft.ranges());
            ranges.set(attribute.ordinal(), new ParticleSettings.Range(base, spread));
            send(new ParticleSettings(ranges, this.draft.delay(), this.draft.type(), this.draft.collision()));
        } catch (IllegalArgumentException ignored) {
            // Invalid settings are not sent.
        }
    }

    @Override
    protected void refresh() {
        // The screen rebuilds only once, on the first sync; after that the draft exists and later
        // menu updates do not reset edits.
        if (this.draft == null && this.menu.ready()) {
            this.rebuildWidgets();
        }
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ART.draw(g, this.leftPos, this.topPos, 0, 0, imageWidth, imageHeight);
        Paint.centred(g, Fmt.tr(KEY + "name"), this.width / 2, this.topPos + 6, Fmt.TITLE, true);
        Paint.centred(g, page + "/" + PAGES, this.width / 2, this.topPos + imageHeight - 19, 0xFFFFFF, true);
    }

    // The held slider takes every drag until the button is released.
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.held != null) {
            // The mouse does not need to stay over the slider while dragging.
            this.held.drag(event.x(), dx);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.held == null) {
            return super.mouseReleased(event);
        }

        RangeSlider slider = this.held;
        // held is cleared before commit, so the next press starts fresh.
        this.held = null;
        this.commit(slider);
        return true;
    }

    /**
     * A slider with one knob, or two for a range. Left click grabs the base
     * handle, right click the far one; shift-drag moves the grabbed handle in
     * finer steps.
     */
    private final class RangeSlider extends AbstractWidget {
        private static final Identifier TRACK = Identifier.withDefaultNamespace("widget/button_disabled");
        private static final Identifier KNOB = Identifier.withDefaultNamespace("widget/button");
        private static final int KNOB_W = 8;

        final ParticleSettings.Attribute attribute;
        private final String name;
        /**
         * base and end are absolute values on the slider's scale, not base and spread, and end is
         * never below base. For a single-value slider, end stays at its starting value and is not
         * shown.
         */
        private final double min, max;
        private final int decimals;
        private final boolean range;
        double base, end;
        /**
         * 1 when the far handle was grabbed with a right click, 0 for the base handle.
         */
        private int grabbed;

        RangeSlider(int x, int y, String name, ParticleSettings.Attribute attribute, double min, double max, int decimals, boolean range, double base, double spread) {
            super(x, y, 200, 20, Component.literal(name));
            this.name = name;
            this.attribute = attribute;
            this.min = min;
            this.max = max;
            this.decimals = decimals;
            this.range = range;
            this.base = Math.clamp(base, min, max);
            // A non-range slider starts with a spread of 0, so end starts equal to base.
            this.end = Math.clamp(base + spread, this.base, max);
        }

        // The track runs from the centre of the knob at the left end to its centre at the right end.
        private double valueAt(double mouseX) {
            // With the width of 200 and a knob of 8, the usable track is 192 pixels. For a 0 to
            // 255 range, a click at x + 100 maps to 96 / 192 = 0.5, which gives 127.5.
            return this.min + Math.clamp((mouseX - this.getX() - 4.0D) / (this.width - KNOB_W), 0.0D, 1.0D) * (this.max - this.min);
        }

        private int knobX(double value) {
            // Gives the knob's left edge: min maps to x and max to x + 192.
            return this.getX() + (int) ((value - this.min) / (this.max - this.min) * (this.width - KNOB_W));
        }

        private String show(double value) {
            return this.decimals == 0 ? Long.toString(Math.round(value))
                    : BigDecimal.valueOf(value).setScale(this.decimals, RoundingMode.DOWN).toPlainString();
        }

        private String text() {
            return this.range ? this.name + ": " + show(this.base) + " - " + show(this.end)
                    : this.name + ": " + show(this.base);
        }

        private void set(double value) {
            if (this.grabbed == 1) {
                // The far handle cannot cross below the base.
                this.end = Math.clamp(value, this.base, this.max);
            } else {
                this.base = Math.clamp(value, this.min, this.max);
                if (this.range && this.end < this.base) {
                    // Moving the base past the far handle pushes the far handle along with it.
                    this.end = this.base;
                }
            }
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, TRACK, this.getX(), this.getY(), this.width, this.height);
            if (this.range) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, KNOB, this.knobX(this.end), this.getY(), KNOB_W, this.height);
            }
            g.blitSprite(RenderPipelines.GUI_TEXTURED, KNOB, this.knobX(this.base), this.getY(), KNOB_W, this.height);
            // The label, trimmed to fit the track.
            Paint.centred(g, Paint.fit(this.text(), this.width - 6, "..."),
                    this.getX() + this.width / 2, this.getY() + (this.height - 8) / 2,
                    this.isHovered ? Button.TEXT_HOVER : Button.TEXT, true);
        }

        @Override
        protected boolean isValidClickButton(MouseButtonInfo info) {
            // A right click counts only on range sliders, which have a far handle to grab.
            return info.button() == 0 || this.range && info.button() == 1;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            this.grabbed = event.button() == 1 ? 1 : 0;
            // A click jumps the grabbed handle straight to the pointer.
            this.set(this.valueAt(event.x()));
            held = this;
        }

        void drag(double mouseX, double dx) {
            if (this.range && ParticleScreen.this.minecraft.hasShiftDown()) {
                // Fine steps move a tenth as far: dragging across the full 192-pixel track moves
                // the value by a tenth of the range. Shift has this effect only on range sliders.
                this.set((this.grabbed == 1 ? this.end : this.base) + dx / (this.width - KNOB_W) * (this.max - this.min) / 10.0D);
                return;
            }
            this.set(this.valueAt(mouseX));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }

        @Override
        public Component getMessage() {
            return Component.literal(this.text());
        }
    }
}

/*
 * Draws the reactor control screen: four side gauges, a status line, phase-dependent readouts, a
 * sliding redstone-signal panel and an animated core preview, all read from the menu's synced
 * values. init builds the buttons and hover hints against the current leftPos/topPos, then refresh
 * advances the preview clock and panel slide and sets which buttons are visible for the current
 * phase. paintBack and paintFront blend the previous and current refresh values by partialTick, so
 * motion stays smooth between refreshes. Buttons only send ids through sendButton, except the
 * signal toggle, which flips a static flag, so the panel's open state carries over to later
 * instances of this screen.
 */
package net.calvolor.draconicnext.common.reactor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.GuiMesh;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.client.ui.Skins;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.reactor.ReactorMenu;

import org.joml.Matrix3x2fStack;

public final class ReactorScreen extends UiMenuScreen<ReactorMenu> {

    private static final Sheet ART = Sheet.gui("reactor");
    private static final Sheet PREVIEW = Sheet.gui("reactor_core_preview", 512, 256);
    private static final String KEY = "gui.draconicnext.reactor.";
    /**
     * Indexed by ReactorPhase ordinal, so its seven entries must stay in the same order as that
     * enum's constants.
     */
    private static final ChatFormatting[] PHASE_COLOURS = {
            ChatFormatting.RED, ChatFormatting.DARK_AQUA, ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_RED
    };
    /**
     * Indexed by the ordinal of menu.stability(), so its five entries must match that enum's
     * order.
     */
    private static final ChatFormatting[] STABILITY_COLOURS = {
            ChatFormatting.GREEN, ChatFormatting.YELLOW, ChatFormatting.GOLD, ChatFormatting.RED, ChatFormatting.DARK_RED
    };
    /**
     * Top of the signal panel relative to topPos, with SIGNAL_PITCH pixels between rows; the panel
     * height is signal count times pitch plus 3.
     */
    private static final int SIGNAL_Y = 103;
    private static final int SIGNAL_PITCH = 11;
    /**
     * Pixels a gauge marker moves between a full level at the top and an empty level at the
     * bottom.
     */
    private static final int GAUGE_TRAVEL = 107;
    /**
     * Used only by primingReadout to colour the readings and choose its guidance line.
     */
    private static final double PRIME_FIELD = 0.25d;
    private static final double IGNITION_FIELD = 0.50d;
    private static final double IGNITION_HEAT = 2000.0d;

    /**
     * Static, so both the open request and the slide progress outlive the screen instance.
     */
    private static boolean signalsOpen;
    private static float signalSlide;

    /**
     * Starts from the current static slide so the first frame's interpolation does not jump from
     * zero.
     */
    private float lastSlide = signalSlide;
    private float preview;
    private float lastPreview;
    /**
     * One eased marker per gauge, in the same order as gaugeLevels and the columns array in
     * paintBack.
     */
    private final Eased[] markers = { new Eased(90f), new Eased(90f), new Eased(90f), new Eased(90f) };
    private final List<Button> signalButtons = new ArrayList<>();

    private Button prime;
    private Button activate;
    private Button shutdown;
    private Button failSafe;
    private Button driveDown;
    private Button driveUp;
    private Button signalToggle;

    public ReactorScreen(ReactorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 248, 222);
    }

    private ReactorPhase phase() {
        return menu.phase();
    }

    private boolean cold() {
        return phase() == ReactorPhase.COLD;
    }

    private boolean doomed() {
        return phase() == ReactorPhase.BEYOND_HOPE;
    }

    private boolean live() {
        return !cold() && !doomed();
    }

    /**
     * Reports the signal panel, which sits to the right of the main image, as an extra area; its
     * width follows the slide, so slide 0.5 gives 35 pixels and a closed panel gives no area.
     */
    @Override
    public List<int[]> extraAreas() {
        int width = (int) (signalSlide * 70f);
        return width <= 0 ? List.of()
                : List.of(new int[] { leftPos + imageWidth, topPos + SIGNAL_Y, width, ReactorSignal.values().length * SIGNAL_PITCH + 3 });
    }

    private boolean signalControls() {
        return live() && menu.hasComponent();
    }

    /**
     * True only while the reaction runs or winds down; fuelTime and the flux suffix in statistics
     * depend on this.
     */
    private boolean reacting() {
        return phase() == ReactorPhase.RUNNING || phase() == ReactorPhase.STOPPING;
    }

    /**
     * NaN is mapped to 0 before clamping, because clamping alone would pass NaN through to the
     * markers.
     */
    private static double unit(double value) {
        return Double.isNaN(value) ? 0d : Math.clamp(value, 0d, 1d);
    }

    /**
     * Heat is measured against a fixed 12000 scale, so 3000 gives 0.25; the other denominators are
     * floored at 1 so a zero maximum yields 0 instead of dividing by zero. The fuel gauge is the
     * chaos share, so fuel 6 and chaos 2 give 0.25.
     */
    private double[] gaugeLevels() {
        return new double[] {
                unit(menu.temperature() / 12000d),
                unit(menu.containment() / Math.max(menu.maxContainment(), 1d)),
                unit(menu.reservoir() / (double) Math.max(menu.maxReservoir(), 1L)),
                unit(menu.chaos() / Math.max(menu.fuel() + menu.chaos(), 1d))
        };
    }

    private ChatFormatting stabilityColour() {
        return STABILITY_COLOURS[menu.stability().ordinal()];
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;

        // Prime and shutdown share the same rectangle; refresh keeps shutdown hidden whenever
        // prime is visible, so they never overlap.
        prime = control(182, 199, 54, 14, Fmt.tr(KEY + "prime.btn"), ReactorMenu.CHARGE);
        activate = control(182, 182, 54, 14, Fmt.tr("gui.reactor.activate.btn"), ReactorMenu.ACTIVATE);
        shutdown = control(182, 199, 54, 14, Fmt.tr("gui.reactor.shutdown.btn"), ReactorMenu.SHUTDOWN);

        failSafe = addRenderableWidget(new Button(x + 182, y + 165, 54, 14,
                new Skins.Solid(0xFF000000, 0xFF555555, 0xFF777777) {
                    @Override
                    public int fill(Button button, boolean hovered) {
                        // Reads menu.failSafe() at every draw, so the button colour follows the
                        // synced flag without any refresh step.
                        return menu.failSafe() ? 0xFF4040FF : 0xFF000000;
                    }
                },
                Fmt.tr("gui.reactor.failSafe.btn")).onPress(() -> sendButton(ReactorMenu.FAIL_SAFE)));
        driveDown = addRenderableWidget(
                Button.solid(x + 148, y + 141, 11, 10, "-").onPress(() -> sendButton(minecraft.hasShiftDown() ? ReactorMenu.DRIVE_DOWN_BIG : ReactorMenu.DRIVE_DOWN)));
        driveUp = addRenderableWidget(
                Button.solid(x + 161, y + 141, 11, 10, "+").onPress(() -> sendButton(minecraft.hasShiftDown() ? ReactorMenu.DRIVE_UP_BIG : ReactorMenu.DRIVE_UP)));
        signalToggle = addRenderableWidget(
                Button.solid(x + 182, y + 138, 54, 24, "").onPress(() -> signalsOpen = !signalsOpen));

        // Cleared first because init may run more than once, and the old button objects would
        // otherwise keep receiving visibility updates.
        signalButtons.clear();
        for (ReactorSignal signal : ReactorSignal.values()) {
            String key = KEY + "signal." + signal.name().toLowerCase(Locale.ROOT);
            // Each signal takes one row, so ordinal 2 lands at topPos + 103 + 2 + 22 = topPos +
            // 127.
            int rowY = y + SIGNAL_Y + 2 + signal.ordinal() * SIGNAL_PITCH;
            // Fill turns red for the signal the menu reports as active; edge returns the same
            // colour so the button has no separate border.
            Skins.Solid skin = new Skins.Solid(0, 0, 0) {
                @Override
                public int fill(Button button, boolean hovered) {
                    return menu.signal() == signal ? 0xFFAA0000 : hovered ? 0xFF656565 : 0xFF454545;
                }

                @Override
                public int edge(Button button, boolean hovered) {
                    return fill(button, hovered);
                }
            };
            signalButtons.add(addRenderableWidget(
                    new Button(x + imageWidth + 2, rowY, 66, 10, skin, Fmt.tr(key + ".btn"))
                            .onPress(() -> sendButton(ReactorMenu.SIGNAL + signal.ordinal()))));
            hints.add(Hint.text(x + imageWidth + 2, rowY, 66, 10, Fmt.tr(key + ".txt"))
                    .when(() -> signalSlide == 1f && menu.hasComponent()));
        }

        // Order and 19-pixel spacing match the four rows drawn by statistics, starting at y + 140.
        String[] statHelp = { "drive.txt", "generation.txt", "upkeep.txt", "fuelTime.txt" };
        for (int i = 0; i < statHelp.length; i++)
            hints.add(Hint.text(x + 10, y + 140 + i * 19, i == 0 ? 136 : 162, 8,
                    Fmt.tr(KEY + statHelp[i])).delay(2).when(this::live));

        // These x offsets match the gauge columns 11, 35, 199 and 223 used for the markers in
        // paintBack.
        hints.add(Hint.strings(x + 11, y + 5, 14, 112, this::heatLines).delay(5));
        hints.add(Hint.strings(x + 35, y + 5, 14, 112, this::containmentLines).delay(5));
        hints.add(Hint.strings(x + 199, y + 5, 14, 112, this::reservoirLines).delay(5));
        hints.add(Hint.strings(x + 223, y + 5, 14, 112, this::fuelLines).delay(5));
        hints.add(Hint.text(x + 182, y + 165, 54, 14, Fmt.tr(KEY + "failSafe.txt")).when(this::live));
        hints.add(Hint.text(x + 180, y + 138, 58, 24, Fmt.tr("gui.reactor.redstoneMode.txt")).when(this::signalControls));

        // Run once here so button visibility is correct before the first frame is drawn.
        refresh();
    }

    private Button control(int x, int y, int width, int height, String label, int id) {
        return addRenderableWidget(Button.solid(leftPos + x, topPos + y, width, height, label)
                .onPress(() -> sendButton(id)));
    }

    @Override
    protected void refresh() {
        lastPreview = preview;
        // The preview clock advances at a phase-dependent rate; lastPreview keeps the previous
        // value for interpolation in corePreview.
        preview += previewSpeed();

        lastSlide = signalSlide;
        // Moves 0.1 per refresh toward open or closed, so a full open or close takes ten
        // refreshes.
        signalSlide = Math.clamp(signalSlide + (signalsOpen ? 0.1f : -0.1f), 0f, 1f);

        prime.visible = menu.canCharge();
        shutdown.visible = !prime.visible && menu.canStop();
        activate.visible = menu.canActivate();

        failSafe.visible = driveUp.visible = driveDown.visible = live();
        signalToggle.visible = signalControls();
        for (Button signalButton : signalButtons)
            signalButton.visible = signalSlide == 1f && menu.hasComponent();
    }

    private List<String> heatLines() {
        return List.of(Fmt.tr(KEY + "heat.info"), Fmt.grouped(Math.round(menu.temperature())) + "C");
    }

    private List<String> containmentLines() {
        List<String> lines = new ArrayList<>();
        lines.add(Fmt.tr(KEY + "containment.info"));
        // The percentage line is skipped when the maximum is zero, which would otherwise divide by
        // zero.
        if (menu.maxContainment() > 0d)
            lines.add(Fmt.percent(menu.containment() / menu.maxContainment(), 2));
        lines.add(Fmt.grouped((long) menu.containment()) + " / " + Fmt.grouped((long) menu.maxContainment()));
        // The stress line takes the stability colour, so it matches the stability tag on the
        // status line.
        lines.add(stabilityColour() + Fmt.tr(KEY + "stress.info") + ": " + Fmt.percent(menu.stress()));
        return lines;
    }

    private List<String> reservoirLines() {
        List<String> lines = new ArrayList<>();
        lines.add(Fmt.tr(KEY + "reservoir.info"));
        if (menu.maxReservoir() > 0L)
            lines.add(Fmt.percent(menu.reservoir() / (double) menu.maxReservoir(), 2));
        lines.add(Fmt.grouped(menu.reservoir()) + " / " + Fmt.grouped(menu.maxReservoir()));
        return lines;
    }

    private List<String> fuelLines() {
        double total = menu.fuel() + menu.chaos();
        List<String> lines = new ArrayList<>();
        lines.add(Fmt.tr(KEY + "burnUp.info"));
        // The percentage line is skipped when fuel and chaos are both zero; the total line is
        // always shown.
        if (total > 0d)
            lines.add(Fmt.percent(menu.chaos() / total, 2));
        lines.add(Fmt.decimal(menu.chaos(), 2) + " / " + Fmt.decimal(total, 2));
        return lines;
    }

    /**
     * Fuel divided by the burn rate gives ticks and dividing by 20 gives seconds, capped at
     * 359999, which displays as 99h 59m. For example, fuel 72000 at burn 10 gives 7200 ticks, 360
     * seconds, shown as 6m 0s.
     */
    private String fuelTime() {
        double burn = menu.fuelBurnRate();
        if (burn <= 1e-9d || !reacting())
            return "--";
        long seconds = (long) Math.min(menu.fuel() / burn / 20d, 359999d);
        return seconds >= 3600L
                ? (seconds / 3600L) + "h " + ((seconds % 3600L) / 60L) + "m"
                : (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos;
        int y = topPos;
        // Blends the previous and current slide so the panel moves smoothly between refreshes;
        // extraAreas uses the unblended value.
        float slide = lastSlide + (signalSlide - lastSlide) * partialTick;
        int panel = (int) (slide * 70f);
        if (panel > 0)
            Paint.box(g, x + imageWidth, y + SIGNAL_Y, panel, ReactorSignal.values().length * SIGNAL_PITCH + 3, 0xFF000000, 0xFFFFFFFF);

        ART.draw(g, x, y, 0, 0, imageWidth, imageHeight);
        corePreview(g, partialTick);

        // Outside the cold phase, a black box replaces the inventory area so the readouts or
        // warning can be drawn over it.
        if (!cold())
            Paint.box(g, x + 12, y + 138, 162, 77, 0xFF000000, 0xFFFFFFFF);
        if (live()) {
            // While warming up, the ignition requirements are shown instead of the running
            // statistics.
            if (phase() == ReactorPhase.WARMING_UP)
                primingReadout(g, y + 140);
            else
                statistics(g, y + 140);
        }
        if (doomed())
            Paint.block(g, Fmt.tr(KEY + "beyondHope.txt"), x + 13, y + 139, 161, 77, 0xB0B0B0, false, false);
        // Only the cold phase draws the player inventory and the fuel-in and chaos-out slots.
        if (cold()) {
            Chrome.inventory(g, x + 12, y + 139);
            for (int i = 0; i < 3; i++) {
                Chrome.slot(g, x + 182 + i * 18, y + 148);
                Chrome.slot(g, x + 182 + i * 18, y + 179);
            }
            Paint.centred(g, Fmt.tr("gui.reactor.fuelIn.txt"), x + 209, y + 139, 0xFFFFFF, true);
            Paint.centred(g, Fmt.tr("gui.reactor.chaosOut.txt"), x + 209, y + 170, 0xFFFFFF, true);
        }

        Paint.centred(g, Fmt.tr("gui.reactor.draconicReactor.txt"), x + imageWidth / 2, y + 4, 0x00FFFF, true);
        statusLine(g);
        double[] levels = gaugeLevels();
        int[] columns = { 11, 35, 199, 223 };
        for (int i = 0; i < columns.length; i++)
            marker(g, columns[i], markers[i].follow(levels[i]));

        if (doomed()) {
            int countdown = menu.explosionCountdown();
            // The translated text may hold literal backslash-n sequences, which are turned into
            // real line breaks before drawing.
            String text = Fmt.tr(KEY + "detonation.txt").replace("\\n", "\n") + "\n\n"
                    + ChatFormatting.UNDERLINE
                    + (countdown >= 0 ? (countdown / 20) + "s" : Fmt.tr(KEY + "calculating.txt"));
            Paint.block(g, text, x + 175, y + 138, 68, 80, 0xFF0000, false, true);
        }
    }

    /**
     * Drawn in front so the redstone-mode label sits on top of the blank signal toggle button.
     */
    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (signalControls())
            Paint.block(g, Fmt.tr("gui.reactor.rsMode.btn").replace("\\n", "\n"),
                    leftPos + 180, topPos + 138, 58, 24, 0xFFFFFF, true, true);
    }

    /**
     * Draws a label with its value one line below it and returns the y of the next row, 19 pixels
     * down.
     */
    private int stat(GuiGraphicsExtractor g, int y, String labelKey, String value) {
        Paint.text(g, Fmt.tr(labelKey), leftPos + 15, y, 0x00C0FF, false);
        Paint.text(g, value, leftPos + 18, y + 8, 0xB0B0B0, false);
        return y + 19;
    }

    private void statistics(GuiGraphicsExtractor g, int y) {
        String drive = Fmt.percent(menu.drive());
        if (reacting())
            drive += "  (" + Fmt.tr(KEY + "reaction.info") + " " + Fmt.percent(menu.flux()) + ")";
        // Drive is coloured gold above 1.5; the reaction rate suffix is added only while reacting.
        y = stat(g, y, KEY + "drive.info", (menu.drive() > 1.5d ? ChatFormatting.GOLD.toString() : "") + drive);
        y = stat(g, y, KEY + "generation.info", Fmt.grouped(Math.round(menu.generationRate())) + " FE/t");
        y = stat(g, y, KEY + "upkeep.info", Fmt.grouped(Math.round(menu.containmentUpkeep())) + " FE/t");
        stat(g, y, KEY + "fuelTime.info", fuelTime());
    }

    private void primingReadout(GuiGraphicsExtractor g, int y) {
        double max = menu.maxContainment();
        // A zero maximum counts as an empty field instead of dividing by zero.
        double field = max > 0d ? menu.containment() / max : 0d;
        boolean fieldReady = field >= IGNITION_FIELD;
        boolean heatReady = menu.temperature() >= IGNITION_HEAT;
        y = stat(g, y, KEY + "prime.field.info",
                (fieldReady ? ChatFormatting.GREEN : ChatFormatting.GOLD) + Fmt.percent(field)
                        + ChatFormatting.GRAY + " / " + Fmt.percent(IGNITION_FIELD)
                        + "  (" + Fmt.grouped(Math.round(menu.containment())) + " FE)");
        y = stat(g, y, KEY + "prime.heat.info",
                (heatReady ? ChatFormatting.GREEN : ChatFormatting.GOLD) + Fmt.grouped(Math.round(menu.temperature()))
                        + ChatFormatting.GRAY + " / " + Fmt.grouped(Math.round(IGNITION_HEAT)) + " C");
        y = stat(g, y, KEY + "upkeep.info", Fmt.grouped(Math.round(menu.containmentUpkeep())) + " FE/t");
        // Both thresholds met shows ready. Otherwise a field below PRIME_FIELD asks for feeding,
        // and anything else shows heating. For example, field 0.30 at 1500 C shows heating, and so
        // does field 0.40 at 2500 C.
        String next = fieldReady && heatReady
                ? ChatFormatting.GREEN + Fmt.tr(KEY + "prime.ready.txt")
                : field < PRIME_FIELD
                        ? ChatFormatting.YELLOW + Fmt.tr(KEY + "prime.feed.txt")
                        : ChatFormatting.AQUA + Fmt.tr(KEY + "prime.heating.txt");
        Paint.text(g, next, leftPos + 15, y, 0xFFFFFF, false);
    }

    private void statusLine(GuiGraphicsExtractor g) {
        ReactorPhase phase = phase();
        String state = PHASE_COLOURS[phase.ordinal()] + Fmt.tr(KEY + "status." + phase.name().toLowerCase(Locale.ROOT));
        // When doomed, the status flashes with ** wrappers on ticks 6 to 9 of every 10 and --
        // wrappers on the rest; cold and invalid phases get no stability tag.
        if (doomed())
            state = ChatFormatting.DARK_RED + (ticks % 10 > 5 ? "**" + state + "**" : "--" + state + "--");
        else if (phase != ReactorPhase.COLD && phase != ReactorPhase.INVALID)
            state += " " + stabilityColour() + "(" + Fmt.tr(KEY + "stability."
                    + menu.stability().name().toLowerCase(Locale.ROOT)) + ")";
        String line = ChatFormatting.GOLD + Fmt.tr("gui.reactor.status.info") + ": " + state;
        // If the full line is wider than 166 pixels, the Status: prefix is dropped and only the
        // state is shown.
        if (font.width(line) > 166)
            line = state;
        Paint.text(g, line, leftPos + 12, topPos + 129, 0xFFFFFF, !doomed());
    }

    /**
     * The integer part of the offset goes into the draw position and the fractional part into a
     * pose translation, so the marker moves by sub-pixel steps. At level 0.5 the offset is 53.5,
     * drawn at +53 and shifted by 0.5.
     */
    private void marker(GuiGraphicsExtractor g, int column, float level) {
        float offset = (1f - level) * GAUGE_TRAVEL;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(0f, offset - (int) offset);
        ART.draw(g, leftPos + column, topPos + 5 + (int) offset, 0, 222, 14, 5);
        pose.popMatrix();
    }

    /**
     * While reacting, the speed is 0.15 plus 0.85 times flux, so flux 0.5 gives 0.575. In other
     * phases, heat above 20 scaled over 2000 and multiplied by 0.4 sets the speed, so 1020 C gives
     * 0.2 and 20 C stops the animation.
     */
    private float previewSpeed() {
        return switch (phase()) {
            case RUNNING, STOPPING -> (float) Math.clamp(0.15d + 0.85d * menu.flux(), 0d, 1d);
            case BEYOND_HOPE -> 1f;
            default -> (float) (Math.clamp((menu.temperature() - 20d) / 2000d, 0d, 1d) * 0.4d);
        };
    }

    private void corePreview(GuiGraphicsExtractor g, float partialTick) {
        // Blends the preview clock by partialTick, the same way as the slide, so the animation
        // frame does not step at each refresh.
        float clock = lastPreview + (preview - lastPreview) * partialTick;
        float heat = ReactorRendering.heatGlow(menu.temperature());
        float coreHeat = ReactorRendering.coreHeat(menu.temperature());
        float unrest = ReactorRendering.coreUnrest(menu.stress(), phase() == ReactorPhase.BEYOND_HOPE);
        float field = menu.maxContainment() > 0d ? (float) (menu.containment() / menu.maxContainment()) : 0f;
        // The second argument rises four times as fast as the field and caps at 1, so a field of
        // 0.1 passes 0.4.
        float shell = ReactorRendering.shellPower(field, Math.min(1f, field * 4f), false);

        // The shader path draws the core and shield spheres and returns early, so the sprite
        // frames below are used only when shaders are off.
        if (ShaderSettings.useShaders()) {
            List<ObjModel.Quad> sphere = ObjModels.get(ReactorRendering.CORE_MESH).quads();
            float cx = leftPos + imageWidth / 2f;
            float cy = topPos + 70.5f;
            float turn = DEShaders.time() / 400f;
            // The blended clock is divided by 20 and wrapped by DEShaders.wrap against the core
            // period before it reaches the shader parameters.
            float time = DEShaders.wrap(clock / 20d, ReactorRendering.CORE_PERIOD);

            GuiMesh.Builder core = GuiMesh.builder().params(time, coreHeat, unrest);
            ReactorRendering.guiSphere(core, sphere, cx, cy, 50f, turn);
            core.submit(g, DEShaders.REACTOR_CORE_GUI, TextureSetup.noTexture());

            GuiMesh.Builder shield = GuiMesh.builder().params(time, shell, 0f);
            ReactorRendering.guiSphere(shield, sphere, cx, cy, 50f * ReactorRendering.SHIELD_SCALE, turn);
            shield.submit(g, DEShaders.REACTOR_SHIELD_GUI, TextureSetup.noTexture());
            return;
        }

        // Two clock units per frame over 16 frames laid out as a 4 by 4 grid of 64-pixel cells, so
        // frame 6 reads u 128 and v 64.
        int frame = Math.floorMod((int) (clock / 2f), 16);
        int u = (frame % 4) * 64;
        int v = (frame / 4) * 64;
        int x = leftPos + 74;
        int y = topPos + 20;
        PREVIEW.stretch(g, x, y, 100, 100, u, v, 64, 64, ReactorRendering.coreColour(heat));
        int glow = ReactorRendering.coreGlowColour(heat);
        // The glow layer uses the same cell shifted 256 pixels right on the 512-wide sheet, and is
        // skipped when its colour has zero alpha.
        if (ARGB.alpha(glow) > 0)
            PREVIEW.stretch(g, x, y, 100, 100, u + 256, v, 64, 64, glow);
        // The shell uses the frame five steps ahead so its animation does not line up with the
        // core's.
        int shellFrame = (frame + 5) % 16;
        PREVIEW.stretch(g, x - 3, y - 3, 105, 105, (shellFrame % 4) * 64, (shellFrame / 4) * 64, 64, 64,
                ReactorRendering.shieldColour(shell));
    }
}

package net.calvolor.draconicnext.common.machines.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Overlay;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.ScrollTrack;
import net.calvolor.draconicnext.common.client.ui.Scroller;
import net.calvolor.draconicnext.common.client.ui.TextInput;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.machines.DetectorFilterPayload;
import net.calvolor.draconicnext.common.machines.DetectorMenu;
import net.calvolor.draconicnext.common.machines.DetectorSettings;
import net.calvolor.draconicnext.common.machines.EntityDetectorBlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The entity detector screen: a settings page with the energy gauge and
 * inventory, and a filter page with entity type toggles and, on advanced
 * detectors, a list of filter names.
 */
public final class DetectorScreen extends UiMenuScreen<DetectorMenu> {
    private static final int LIST_X = 4, LIST_Y = 58, LIST_W = 189, LIST_H = 130;
    private static final int ROW = 12;
    private static final int PICK_ROW = 20;
    private static final String[] TYPES = {"hostile", "passive", "players", "other"};

    private record Setting(MachineRules.DetectorAdjustment down,
            MachineRules.DetectorAdjustment up, String key,
            Supplier<String> value) {}

    private final List<Button> mainPage = new ArrayList<>();
    private final List<Button> filterControls = new ArrayList<>();
    private final List<Button> advancedControls = new ArrayList<>();
    private final Button[] typeLatches = new Button[TYPES.length];
    private final Eased gauge = Eased.bar();
    private List<Setting> settings = List.of();
    private Button outputLatch;
    private NameList names;
    private boolean filterPage;

    public DetectorScreen(DetectorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 198, 204);
    }

    private boolean powered() {
        // A scan cost of zero means no power is used, so the gauge, cost line and their hints stay
        // hidden.
        return menu.scanCost() > 0;
    }

    private boolean listShown() {
        // The name list and its controls exist only on advanced detectors, and only on the filter
        // page.
        return filterPage && menu.advanced();
    }

    @Override
    protected void init() {
        super.init();
        mainPage.clear();
        filterControls.clear();
        advancedControls.clear();
        int x = leftPos, y = topPos;
        settings = List.of(
                new Setting(MachineRules.DetectorAdjustment.RANGE_DOWN,
                        MachineRules.DetectorAdjustment.RANGE_UP, "gui.entityDetector.range",
                        () -> Fmt.tr("gui.draconicnext.detector.blocks", menu.range())),
                new Setting(MachineRules.DetectorAdjustment.INTERVAL_DOWN,
                        MachineRules.DetectorAdjustment.INTERVAL_UP, "gui.entityDetector.pulseDelay",
                        () -> Fmt.tr("gui.draconicnext.detector.seconds", menu.scanInterval() / 20.0)),
                new Setting(MachineRules.DetectorAdjustment.THRESHOLD_DOWN,
                        MachineRules.DetectorAdjustment.THRESHOLD_UP, "gui.entityDetector.rsMin",
                        () -> String.valueOf(menu.threshold())),
                new Setting(MachineRules.DetectorAdjustment.FULL_DOWN,
                        MachineRules.DetectorAdjustment.FULL_UP, "gui.entityDetector.rsMax",
                        () -> String.valueOf(menu.fullAt())));
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            // Setting rows are 13 pixels apart. The labels in paintFront use the same spacing, two
            // pixels lower.
            int rowY = y + 14 + i * 13;
            mainPage.add(addRenderableWidget(Button.vanilla(x + 10, rowY, ROW, ROW, "-")
                    .onPress(() -> adjust(setting.down()))));
            mainPage.add(addRenderableWidget(Button.vanilla(x + 159, rowY, ROW, ROW, "+")
                    .onPress(() -> adjust(setting.up()))));
            hints.add(Hint.text(x + 23, rowY, 135, ROW, Fmt.tr(setting.key() + ".info"))
                    .when(() -> !filterPage));
        }
        outputLatch = addRenderableWidget(Button.vanilla(x + 9, y + 66, 162, ROW, "")
                .latch()
                .label(() -> Fmt.tr(menu.pulseMode() ? "gui.entityDetector.outputPulse" : "gui.entityDetector.outputContin"))
                .onPress(() -> sendButton(DetectorMenu.TOGGLE_PULSE_MODE)));
        mainPage.add(outputLatch);
        hints.add(Hint.text(x + 9, y + 66, 162, ROW, Fmt.tr("gui.entityDetector.output.info"))
                .when(() -> !filterPage));
        mainPage.add(addRenderableWidget(Button.vanilla(x + 9, y + 79, 162, ROW, Fmt.tr("gui.entityDetector.filter"))
                .onPress(() -> showFilter(true))));
        hints.add(Hint.text(x + 9, y + 92, 162, ROW, Fmt.tr("gui.entityDetector.energyCost.info"))
                .when(() -> !filterPage && powered()));
        hints.add(new Hint(x + 9, y + 106, 162, 14,
                () -> Chrome.gaugeText(menu.energy(), menu.capacity())).delay(0)
                .when(() -> !filterPage && powered()));
        for (int flag = 0; flag < TYPES.length; flag++) {
            // Type latch flag numbers start at 1, so latch 0 reads menu.flag(1). The button id
            // stays zero-based from TOGGLE_FILTER. The list-mode toggle below follows the same
            // pattern: it sends TOGGLE_FILTER + 4 and reads flag 5.
            int bit = flag + 1, id = flag;
            Button latch = addRenderableWidget(Button.vanilla(x + 5 + flag % 2 * 95,
                    y + 15 + flag / 2 * 13, 94, ROW, Fmt.tr("gui.entityFilter.button." + TYPES[flag]))
                    .latch()
                    .onPress(() -> sendButton(DetectorMenu.TOGGLE_FILTER + id))
                    .tooltip(() -> List.of(Component.translatable(
                            menu.flag(bit) ? "gui.de.button.toggleOff" : "gui.de.button.toggleOn")))
                    .tooltipDelay(5));
            typeLatches[flag] = latch;
            (flag == 3 ? advancedControls : filterControls).add(latch);
        }
        filterControls.add(addRenderableWidget(Button.solid(x + imageWidth - 44, y + imageHeight - 15, 40, 12,
                Fmt.tr("gui.de.button.close")).onPress(() -> showFilter(false))));
        advancedControls.add(addRenderableWidget(Button.vanilla(x + 4, y + 189, 46, 12, "+Entity")
                .onPress(() -> togglePicker(false))));
        advancedControls.add(addRenderableWidget(Button.vanilla(x + 4 + 47, y + 189, 46, 12, "+Player")
                .onPress(() -> togglePicker(true))));
        advancedControls.add(addRenderableWidget(Button.vanilla(x + 4 + 94, y + 189, 46, 12, "+Custom")
                .onPress(() -> overlays.openOnly(new NameEditor(null)))));
        // The tooltip names the opposite mode from the caption drawn above the list, so it shows
        // what a press would switch to.
        advancedControls.add(addRenderableWidget(Button.vanilla(x + 4 + 190 - 45, y + 45, 45, 12,
                Fmt.tr("gui.de.button.toggle"))
                .onPress(() -> sendButton(DetectorMenu.TOGGLE_FILTER + 4))
                .tooltip(() -> List.of(Component.translatable(
                        menu.flag(5) ? "gui.entityFilter.button.blackList"
                                : "gui.entityFilter.button.whiteList")))));
        // The list is built after the buttons. showFilter then reapplies the current page, so a
        // repeated init keeps the page the user was on.
        names = new NameList();
        showFilter(filterPage);
    }

    private void adjust(MachineRules.DetectorAdjustment adjustment) {
        // Each adjustment owns two consecutive button ids, and Shift picks the odd one. For
        // example, ordinal 3 sends 6 normally and 7 with Shift held.
        sendButton(adjustment.ordinal() * 2 + (minecraft.hasShiftDown() ? 1 : 0));
    }

    private void showFilter(boolean show) {
        filterPage = show;
        // This hides the inventory slots while the filter page is up. removed() clears the flag so
        // it does not outlast the screen.
        menu.slotsHidden = show;
        if (!show) {
            // Pickers and the name editor belong to the filter page, so leaving it closes them.
            overlays.closeAll();
        }
        refresh();
    }

    @Override
    protected void refresh() {
        for (Button button : mainPage) {
            button.visible = !filterPage;
        }
        for (Button button : filterControls) {
            button.visible = filterPage;
        }
        for (Button button : advancedControls) {
            button.visible = listShown();
        }
        outputLatch.pressed = menu.pulseMode();
        for (int flag = 0; flag < TYPES.length; flag++) {
            typeLatches[flag].pressed = menu.flag(flag + 1);
        }
        // names is null until the first init finishes, so every caller checks it first.
        if (names != null) {
            names.sync();
        }
    }

    @Override
    public void removed() {
        super.removed();
        menu.slotsHidden = false;
    }

    private List<String> savedNames() {
        // The names are read from the client's copy of the block entity. The list is empty when
        // there is no level or the block there is not a detector.
        return minecraft.level != null
                && minecraft.level.getBlockEntity(menu.position()) instanceof EntityDetectorBlockEntity detector
                ? detector.settings().names() : List.of();
    }

    /**
     * Blank names, over-long names and repeats are dropped before the cap is applied. Because
     * distinct runs before limit, duplicates never use up one of the MAX_NAMES places. The list on
     * screen only changes once the block entity reflects the update.
     */
    private void sendNames(List<String> list) {
        DraconicNext.platform().sendToServer(new DetectorFilterPayload(menu.containerId,
                list.stream().filter(name -> !name.isBlank() && name.length() <= DetectorSettings.MAX_NAME_LENGTH)
                        .distinct().limit(DetectorSettings.MAX_NAMES).toList()));
    }

    private void addName(String name) {
        // The saved list may be List.of(), so it is copied into an ArrayList before being changed.
        List<String> list = new ArrayList<>(savedNames());
        list.add(name);
        sendNames(list);
    }

    private void togglePicker(boolean players) {
        // Any open picker is closed, whatever its kind. Pressing +Player while the entity picker
        // is up closes it rather than switching.
        if (overlays.top() instanceof Picker) {
            overlays.closeAll();
        } else {
            overlays.openOnly(new Picker(players));
        }
    }

    /**
     * The saved names, one to a row, each with edit and remove buttons. The
     * rows are rebuilt only when the saved list changes.
     */
    private final class NameList {
        private final Scroller scroller = new Scroller(LIST_H - 2);
        private final ScrollTrack track = new ScrollTrack(
                leftPos + LIST_X + LIST_W - 10, topPos + LIST_Y + 1, 10, LIST_H - 2, scroller);
        private final List<Button> rowButtons = new ArrayList<>();
        private final List<Boolean> longNames = new ArrayList<>();
        private List<String> shown = null;
        private boolean held;

        void sync() {
            List<String> current = savedNames();
            // Lists are compared by content. Because shown starts out null, the first sync always
            // builds the rows.
            if (current.equals(shown)) {
                return;
            }
            // A snapshot is kept so that a later change to the saved list compares unequal.
            shown = List.copyOf(current);
            // Content height is one ROW per name. For example, five names give 60.
            scroller.content(shown.size() * ROW, 36);
            rowButtons.clear();
            longNames.clear();
            for (String name : shown) {
                // Each name adds two buttons: edit at index 2i and remove at 2i+1. layout and
                // paint rely on this pairing.
                rowButtons.add(Button.solid(0, 0, 10, 9, ChatFormatting.GREEN + "e")
                        .tooltip(Component.translatable("generic.edit.txt"))
                        .onPress(() -> overlays.openOnly(new NameEditor(name))));
                rowButtons.add(Button.solid(0, 0, 10, 9, ChatFormatting.RED + "x")
                        .tooltip(Component.translatable("generic.remove.txt"))
                        .onPress(() -> {
                            List<String> left = new ArrayList<>(savedNames());
                            // This removes the first entry equal to this row's name, not the entry
                            // at the row's index.
                            left.remove(name);
                            sendNames(left);
                        }));
                longNames.add(font.width(name) > textRoom());
            }
        }

        /** Room for a name beside its two buttons. */
        private int textRoom() {
            // With the width of 198 this gives 155, the same width paintHints uses for a row's
            // hover area.
            return imageWidth - 8 - 35;
        }

        private int rowTop(int index) {
            // For example, index 2 with a scroll offset of 5 gives topPos + 58 + 1 + 24 - 5 =
            // topPos + 78.
            return topPos + LIST_Y + 1 + index * ROW - scroller.offset();
        }

        boolean over(double mouseX, double mouseY) {
            return Paint.inside(mouseX, mouseY, leftPos + LIST_X + 1, topPos + LIST_Y + 1, LIST_W - 2, LIST_H - 2);
        }

        /** Seats every row for the scroll offset; nothing else moves them. */
        void layout() {
            int rowX = leftPos + LIST_X + 1;
            for (int i = 0; i < shown.size(); i++) {
                // The edit and remove buttons sit 157 and 167 pixels from the row's left edge,
                // both left of the scroll track.
                rowButtons.get(i * 2).moveTo(rowX + LIST_W - 32, rowTop(i) + 1);
                rowButtons.get(i * 2 + 1).moveTo(rowX + LIST_W - 22, rowTop(i) + 1);
            }
        }

        void tick() {
            for (Button button : rowButtons) {
                button.tick();
            }
        }

        void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = leftPos, y = topPos;
            Paint.box(g, x + LIST_X, y + LIST_Y, LIST_W + 1, LIST_H, 0x30000000, 0xFF000000);
            // Rows are reseated on every frame before drawing, so button clicks land where the
            // rows were last drawn for the current offset.
            layout();
            g.enableScissor(x + LIST_X + 1, y + LIST_Y + 1, x + LIST_X + LIST_W - 1, y + LIST_Y + LIST_H - 1);
            for (int i = 0; i < shown.size(); i++) {
                Paint.text(g, Paint.fit(shown.get(i), textRoom() - 4, "..."), x + LIST_X + 6, rowTop(i) + 2, 0xFFFFFF, true);
                rowButtons.get(i * 2).extractRenderState(g, mouseX, mouseY, partialTick);
                rowButtons.get(i * 2 + 1).extractRenderState(g, mouseX, mouseY, partialTick);
            }
            g.disableScissor();
            track.extractRenderState(g, mouseX, mouseY, partialTick);
        }

        /** A name trimmed to make room for its buttons is hovered out in full. */
        void paintHints(GuiGraphicsExtractor g, int mouseX, int mouseY) {
            // No full-name hint is shown while an overlay is open or when the mouse is outside the
            // list.
            if (!over(mouseX, mouseY) || overlays.isOpen()) {
                return;
            }
            for (int i = 0; i < shown.size(); i++) {
                if (longNames.get(i) && Paint.inside(mouseX, mouseY,
                        leftPos + LIST_X + 1, rowTop(i), 155, ROW)) {
                    Hint.showStrings(g, List.of(shown.get(i)), mouseX, mouseY);
                    return;
                }
            }
        }

        boolean click(MouseButtonEvent event, boolean doubleClick) {
            // A track hit clears focus and latches held, so later drags go to the track until
            // release.
            if (track.mouseClicked(event, doubleClick)) {
                setFocused(null);
                held = true;
                return true;
            }
            // Rows scrolled past the scissor still have live buttons, so clicks outside the list
            // box are refused before the buttons are tried.
            if (!over(event.x(), event.y())) {
                return false;
            }
            for (Button button : rowButtons) {
                if (button.mouseClicked(event, doubleClick)) {
                    return true;
                }
            }
            return false;
        }

        boolean drag(MouseButtonEvent event, double dx, double dy) {
            return held && track.mouseDragged(event, dx, dy);
        }

        void release(MouseButtonEvent event) {
            // This always clears, even off the list page, so a drag cannot stay held after the
            // button is let go.
            held = false;
            track.onRelease(event);
        }
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        if (filterPage) {
            Chrome.panel(g, x, y, imageWidth, imageHeight);
            return;
        }
        // The main page panel is 18 pixels narrower than the full screen width. The filter page
        // uses the full width.
        Chrome.panel(g, x, y, imageWidth - 18, imageHeight);
        Chrome.inventory(g, x + 9, y + 123);
        if (powered()) {
            Chrome.gauge(g, x + 9, y + 106, 162, true,
                    gauge.follow(Chrome.fraction(menu.energy(), menu.capacity())));
        }
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        if (!filterPage) {
            Paint.centred(g, title, x + imageWidth / 2, y + 5, 0xFFFF, true);
            for (int i = 0; i < settings.size(); i++) {
                Setting setting = settings.get(i);
                Paint.centred(g, Fmt.tr(setting.key()) + ": " + setting.value().get(),
                        x + 23 + 67, y + 16 + i * 13, 0xFFFFFF, true);
            }
            if (powered()) {
                Paint.centred(g, Fmt.tr("gui.entityDetector.energyCost") + ": " + Fmt.compact(menu.scanCost()) + " RF",
                        x + 90, y + 94, 0xFFFFFF, true);
            }
            return;
        }
        Paint.centred(g, Fmt.tr("gui.entityFilter.filter.txt"), x + LIST_X + 95, y + 5, 0xFFFFFF, true);
        if (!listShown()) {
            return;
        }
        Paint.centred(g, Fmt.tr(menu.flag(5)
                ? "gui.entityFilter.button.whiteList" : "gui.entityFilter.button.blackList"),
                x + LIST_X + 95, y + 47, 0xFFFFFF, true);
        names.paint(g, mouseX, mouseY, partialTick);
        names.paintHints(g, mouseX, mouseY);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (names != null) {
            names.tick();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While an overlay is open, the name list never sees the click.
        if (overlays.isOpen()) {
            return super.mouseClicked(event, doubleClick);
        }
        if (listShown() && names.click(event, doubleClick)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (listShown() && !overlays.isOpen() && names.drag(event, dx, dy)) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (names != null) {
            names.release(event);
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel only scrolls the list when the mouse is over the list box.
        if (!overlays.isOpen() && listShown() && Paint.inside(mouseX, mouseY, leftPos + LIST_X, topPos + LIST_Y, LIST_W, LIST_H)
                && names.scroller.wheel(scrollY, minecraft.hasShiftDown())) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private record Choice(String value, String label, Entity entity) {}

    private static List<Choice> choiceCache;
    private static Level choiceLevel;

    /**
     * Every entity type that can be created in the level, except items, with
     * living and non-living types interleaved. Built once per level; a type
     * that throws on creation is skipped.
     */
    private static List<Choice> entityChoices(Level level) {
        // The cache is static and matched to the level by identity. Entering another level
        // rebuilds it, and until then it holds that level's entities.
        if (choiceCache != null && choiceLevel == level) {
            return choiceCache;
        }
        List<Choice> living = new ArrayList<>(), other = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            try {
                // create may return null, so null is checked below. Item entities are left out.
                Entity entity = type.create(level, EntitySpawnReason.LOAD);
                if (entity == null || entity instanceof ItemEntity) {
                    continue;
                }
                Choice choice = new Choice(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(),
                        entity.getDisplayName().getString(), entity);
                (entity instanceof LivingEntity ? living : other).add(choice);
            } catch (Throwable ignored) {
            }
        }
        List<Choice> merged = new ArrayList<>(living.size() + other.size());
        // For example, living [A, B, C] and other [x] merge to A, x, B, C.
        for (int i = 0; i < Math.max(living.size(), other.size()); i++) {
            if (i < living.size()) {
                merged.add(living.get(i));
            }
            if (i < other.size()) {
                merged.add(other.get(i));
            }
        }
        choiceLevel = level;
        return choiceCache = merged;
    }

    /** The pick-a-name list of online players or entity types. */
    private final class Picker extends Overlay {
        private final List<Choice> choices = new ArrayList<>();
        private final Scroller scroller = new Scroller(LIST_H - 2);
        private final ScrollTrack track;
        private final boolean players;
        private boolean held;

        Picker(boolean players) {
            super(leftPos + LIST_X, topPos + LIST_Y, LIST_W, LIST_H);
            this.players = players;
            // A click outside does not close the picker. Only cancel or a choice closes it.
            dismissOnOutsideClick = false;
            if (players && DetectorScreen.this.minecraft.getConnection() != null) {
                for (PlayerInfo info : DetectorScreen.this.minecraft.getConnection().getOnlinePlayers()) {
                    // Players are listed under a "[player]:" prefix, and the same text serves as
                    // both the stored value and the label.
                    String entry = "[player]:" + info.getProfile().name();
                    choices.add(new Choice(entry, entry, null));
                }
            } else if (!players && DetectorScreen.this.minecraft.level != null) {
                choices.addAll(entityChoices(DetectorScreen.this.minecraft.level));
            }
            // The cancel button sits just above the list's top edge.
            button(Button.vanilla(leftPos + LIST_X, y - ROW, 40, ROW,
                    ChatFormatting.DARK_RED + Fmt.tr("gui.cancel"))
                    .onPress(this::close));
            // Each choice takes PICK_ROW pixels. For example, 30 entity types give 600.
            scroller.content(choices.size() * PICK_ROW, 40);
            track = new ScrollTrack(x + width - 11, y + 1, 10, height - 2, scroller);
        }

        private int labelX() {
            // Entity rows keep a 30-pixel column on the left for the model. Player rows have none.
            return x + 1 + (players ? 0 : 30);
        }

        private int labelWidth() {
            return width - 11 - (players ? 0 : 30);
        }

        private int rowTop(int index) {
            return y + 1 + index * PICK_ROW - scroller.offset();
        }

        private boolean inRows(double mouseX, double mouseY) {
            return Paint.inside(mouseX, mouseY, x + 1, y + 1, width - 2, height - 2);
        }

        @Override
        public boolean covers(double mouseX, double mouseY) {
            // The cancel button sits above the overlay's box, so it is added to the covered area
            // so that clicks on it reach the overlay.
            return super.covers(mouseX, mouseY)
                    || Paint.inside(mouseX, mouseY, leftPos + LIST_X, y - ROW, 40, ROW);
        }

        @Override
        protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Paint.box(g, x, y, width + 1, height, 0xFF909090, 0xFF000000);
            track.extractRenderState(g, mouseX, mouseY, partialTick);
            g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
            String hovered = null;
            for (int i = 0; i < choices.size(); i++) {
                int top = rowTop(i);
                // Rows outside the list are skipped.
                if (top + PICK_ROW < y || top > y + height) {
                    continue;
                }
                Choice choice = choices.get(i);
                if (choice.entity() != null) {
                    model(g, choice.entity(), x + 5, top + 5, x + 29, top + 15, partialTick);
                }
                String label = Paint.fit(choice.label(), labelWidth() - 4, "...");
                Paint.text(g, label, labelX() + 5, top + 6, 0xFFFFFF, true);
                if (inRows(mouseX, mouseY) && Paint.inside(mouseX, mouseY, labelX(), top, labelWidth(), PICK_ROW)) {
                    Paint.box(g, labelX(), top, labelWidth(), PICK_ROW, 0x80FFFFFF, 0xFFFFFFFF);
                    // A hover hint is only needed when fit shortened the label.
                    if (!label.equals(choice.label())) {
                        hovered = choice.label();
                    }
                }
            }
            g.disableScissor();
            if (hovered != null) {
                Hint.showStrings(g, List.of(hovered), mouseX, mouseY);
            }
        }

        /** Draws the entity's model into the given box, turning with the screen's ticks. */
        private void model(GuiGraphicsExtractor g, Entity entity, int x0, int y0, int x1, int y1, float partialTick) {
            try {
                EntityRenderState state = DetectorScreen.this.minecraft.getEntityRenderDispatcher()
                        .getRenderer(entity).createRenderState(entity, 1.0F);
                // Shadows and outline are removed, and the body and head angles are fixed, so the
                // only turning comes from the quaternion below.
                state.shadowPieces.clear();
                state.outlineColor = 0;
                if (state instanceof LivingEntityRenderState living) {
                    living.bodyRot = 180.0F;
                    living.yRot = 0.0F;
                    living.xRot = 0.0F;
                }
                // The model is scaled to about 10 pixels tall. For example, a height of 2.0 gives
                // a scale of 5. The 0.1 floor caps tiny entities at 100 and avoids dividing by
                // zero.
                float scale = 10.0F / Math.max(entity.getBbHeight(), 0.1F);
                // The model turns one degree per tick and starts from -135 degrees at tick 0.
                Quaternionf turn = new Quaternionf().rotateZ((float) Math.PI)
                        .rotateY((float) Math.toRadians(DetectorScreen.this.ticks + partialTick - 135.0F));
                g.entity(state, scale, new Vector3f(0, state.boundingBoxHeight / 2.0F, 0), turn, new Quaternionf(), x0, y0, x1, y1);
            } catch (Throwable ignored) {
            }
        }

        @Override
        protected boolean click(MouseButtonEvent event, boolean doubleClick) {
            if (track.mouseClicked(event, doubleClick)) {
                held = true;
                return true;
            }
            if (!inRows(event.x(), event.y())) {
                return false;
            }
            for (int i = 0; i < choices.size(); i++) {
                if (Paint.inside(event.x(), event.y(), labelX(), rowTop(i), labelWidth(), PICK_ROW)) {
                    addName(choices.get(i).value());
                    close();
                    return true;
                }
            }
            // A click inside the rows but off any label, such as on the model column, is still
            // consumed.
            return true;
        }

        @Override
        public boolean drag(MouseButtonEvent event, double dx, double dy) {
            return held && track.mouseDragged(event, dx, dy);
        }

        @Override
        public boolean release(MouseButtonEvent event) {
            held = false;
            track.onRelease(event);
            // Returning false lets the release carry on to the rest of the screen.
            return false;
        }

        @Override
        public boolean scroll(double mouseX, double mouseY, double notches) {
            // The wheel only scrolls while the mouse is over the picker or its cancel button.
            return covers(mouseX, mouseY) && scroller.wheel(notches, DetectorScreen.this.minecraft.hasShiftDown());
        }
    }

    /** The typed-name box: without an original name it adds, otherwise it renames. */
    private final class NameEditor extends Overlay {
        private final TextInput field;
        private final String original;

        NameEditor(String original) {
            super(leftPos + LIST_X + 45, topPos + LIST_Y + 38, 100, ROW);
            this.original = original;
            field = new TextInput(x, y, width - 20, height, true).maxLength(DetectorSettings.MAX_NAME_LENGTH);
            if (original != null) {
                field.setValue(original);
            }
            field.setFocused(true);
            button(Button.vanilla(x + width - 20, y, 20, height, "OK").onPress(this::submit));
            hints.add(Hint.text(x, y, width, height, Fmt.tr("gui.entityFilter.customTip.txt")));
        }

        private void submit() {
            String text = field.getValue();
            // The editor closes before the change is sent. Empty text changes nothing.
            close();
            if (text.isEmpty()) {
                return;
            }
            if (original == null) {
                addName(text);
                return;
            }
            List<String> list = new ArrayList<>(savedNames());
            int index = list.indexOf(original);
            // If the original name is gone from the saved list by now, the rename is dropped.
            if (index >= 0) {
                list.set(index, text);
                sendNames(list);
            }
        }

        @Override
        protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            field.extractRenderState(g, mouseX, mouseY, partialTick);
        }

        @Override
        protected boolean click(MouseButtonEvent event, boolean doubleClick) {
            boolean inField = field.isMouseOver(event.x(), event.y());
            // A click outside the field removes focus and is not consumed, so the OK button can
            // still take it.
            field.setFocused(inField);
            if (inField) {
                field.mouseClicked(event, doubleClick);
            }
            return inField;
        }

        @Override
        public boolean key(KeyEvent event) {
            // Both Enter keys submit, the same as pressing OK.
            if (field.isFocused() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
                submit();
                return true;
            }
            // While the field has focus, keys it can consume are kept from the screen. Escape
            // always passes through so the overlay or screen can close.
            return field.isFocused() && !event.isEscape() && (field.keyPressed(event) || field.canConsumeInput());
        }

        @Override
        public boolean typed(CharacterEvent event) {
            return field.isFocused() && field.charTyped(event);
        }
    }
}

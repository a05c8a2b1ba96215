/*
 * Shows a guide browser with a menu bar, a navigation rail of topics and a scrolling page for the
 * open topic. init places the rail toggle button, measures a height for each topic row and sizes
 * both scrollers. layoutPage wraps the open topic's text to the current page width. Drawing runs
 * menu bar, page, then rail; mouseClicked hit-tests the same rectangles the drawing uses. The open
 * topic and the rail's collapsed flag are static, so they outlive rebuildWidgets and survive
 * closing and reopening the screen.
 */
package net.calvolor.draconicnext.common.machines.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.ScrollTrack;
import net.calvolor.draconicnext.common.client.ui.Scroller;
import net.calvolor.draconicnext.common.client.ui.Skins;
import net.calvolor.draconicnext.common.client.ui.UiScreen;

import org.joml.Matrix3x2fStack;

/**
 * The DraconicNext Information Tablet: a menu bar across the top, a
 * collapsible navigation rail listing the guide topics on the left, and the
 * open topic's page filling the rest of the screen.
 */
public final class InfoTabletScreen extends UiScreen {

    // The surface colour every panel is drawn in.
    private static final int SURFACE = 0xFF3C3F41;
    private static final int HEADING = 0xFFFF;
    private static final int BODY = 0x8C8C8C;

    private static final int BAR_H = 20;      // menu bar height
    /**
     * Width of the rail when expanded; rows and the rail's scroll track are laid out against this
     * width even while the rail is collapsed.
     */
    private static final int NAV_W = 150;
    /**
     * Width of the collapsed rail and of the left strip that holds the home tab; the rail also
     * uses it as the height of the line showing the open topic's title.
     */
    private static final int STRIP = 12;
    /**
     * Height of the header strips across the top of both the rail and the page.
     */
    private static final int HEADER_H = 12;

    /**
     * A guide topic: key builds its translation keys, and icons lists item names to try in order
     * for the row's icon.
     */
    private record Topic(String key, String... icons) {
        String title() {
            return Fmt.tr("guide.draconicnext." + key + ".title");
        }

        /**
         * Returns the first named item that exists in the item registry, or an empty stack if none
         * do; topicRow calls this for every row on every frame.
         */
        ItemStack icon() {
            for (String name : icons) {
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(DraconicNext.id(name));
                if (item.isPresent()) return new ItemStack(item.get());
            }
            return ItemStack.EMPTY;
        }
    }

    /**
     * HOME is not in TOPICS, so it has no row and is reached only through the home tab; it is also
     * the topic shown on first open.
     */
    private static final Topic HOME = new Topic("overview", "info_tablet");

    private static final List<Topic> TOPICS = List.of(
            new Topic("draconium", "draconium_ingot", "draconium_ore"),
            new Topic("cores", "draconic_core"),
            new Topic("fusion", "fusion_crafting_core"),
            new Topic("energy_core", "energy_storage_core"),
            new Topic("crystals", "relay_crystal_basic"),
            new Topic("capacitors", "wyvern_capacitor"),
            new Topic("flow_gates", "flux_gate"),
            new Topic("generator", "generator"),
            new Topic("grinder", "grinder"),
            new Topic("infuser", "energy_infuser"),
            new Topic("disenchanter", "diss_enchanter"),
            new Topic("draconium_chest", "draconium_chest"),
            new Topic("spawner", "draconic_spawner", "mob_soul"),
            new Topic("detector", "entity_detector"),
            new Topic("celestial", "celestial_manipulator"),
            new Topic("particle_generator", "particle_generator"),
            new Topic("dislocators", "dislocator"),
            new Topic("magnets", "magnet_basic"),
            new Topic("equipment", "wyvern_pick", "wyvern_core"),
            new Topic("reactor", "reactor_core", "chaotic_core"),
            new Topic("guardian", "dragon_heart"));

    /**
     * Static so the last topic and rail state persist across rebuildWidgets and across new
     * instances of the screen.
     */
    private static Topic open = HOME;
    private static boolean navCollapsed = false;

    private Scroller navScroll;
    private Scroller pageScroll;
    private ScrollTrack navTrack;
    private ScrollTrack pageTrack;
    /**
     * Parallel to TOPICS by index, filled in init; drawing and click hit-testing both walk it in
     * the same order to place rows.
     */
    private final List<Integer> rowHeights = new ArrayList<>();
    /**
     * Wrapped lines of the open topic, replaced by layoutPage whenever the topic or page width
     * changes.
     */
    private List<FormattedCharSequence> heading = List.of();
    private List<FormattedCharSequence> body = List.of();

    public InfoTabletScreen() {
        super(Component.translatable("item.draconicnext.info_tablet"));
    }

    private int navWidth() {
        return navCollapsed ? STRIP : NAV_W;
    }

    private int pageX() {
        return navWidth();
    }

    /**
     * For example, a 400-pixel-wide screen gives a 250-pixel page with the rail expanded and 388
     * pixels with it collapsed.
     */
    private int pageWidth() {
        return width - navWidth();
    }

    /**
     * 150 - 12 - 5 = 133 pixels: the rail width minus the left strip, leaving 5 pixels at the
     * right for the scroll track at NAV_W - 5.
     */
    private int rowWidth() {
        return NAV_W - STRIP - 5;
    }

    /**
     * 44 pixels: the 20-pixel bar, the 12-pixel rail header and the 12-pixel title line above the
     * list.
     */
    private int listTop() {
        return BAR_H + 24;
    }

    @Override
    protected void init() {
        // Collapse/expand toggle at the right end of the navigation header.
        Skins.Solid toggle = new Skins.Solid(0, 0, 0) {
            @Override
            public void label(GuiGraphicsExtractor g, Button button, String text, boolean hovered) {
                Paint.centred(g, text, button.getX() + 5, button.getY() + 1,
                        Paint.lighten(SURFACE, hovered ? 96 : 64), true);
            }
        };
        // Placed 11 pixels in from the rail's current right edge, so it follows the rail when
        // collapsed; the label flips between < and >.
        addRenderableWidget(new Button(navWidth() - 11, BAR_H + 1, 10, 10, toggle,
                navCollapsed ? ">" : "<")
                .tooltip(Component.literal("Toggle Navigation Window"))
                .onPress(() -> {
                    navCollapsed = !navCollapsed;
                    // Rerunning init re-places this button and recomputes every width-dependent
                    // layout for the new rail state.
                    rebuildWidgets();
                }));

        // Cleared first because init runs again on every rebuild and resize, which would otherwise
        // append duplicate heights.
        rowHeights.clear();
        int total = 0;
        for (Topic t : TOPICS) {
            // Wraps at rowWidth() - 28, the same width topicRow uses, so the measured line count
            // matches the drawn one.
            int lines = font.split(Component.literal(t.title()),
                    rowWidth() - 28).size();
            // With a 9-pixel line, one line gives 16 and is raised to the 22-pixel minimum that
            // fits the 18-pixel icon slot; two lines give 25.
            int h = Math.max(22, lines * font.lineHeight + 7);
            rowHeights.add(h);
            total += h;
        }
        // The viewport runs from listTop to 2 pixels above the screen bottom, the same area the
        // rail's scissor and click test use.
        navScroll = new Scroller(height - listTop() - 2).content(total, BAR_H + 24);
        navTrack = new ScrollTrack(NAV_W - 5, listTop() - 1, 6,
                height - BAR_H - 24, navScroll).colours(0, 0,
                Paint.lighten(SURFACE, 80));
        // Hidden while collapsed; the toggle's rebuild resets this.
        navTrack.visible = !navCollapsed;
        pageScroll = new Scroller(height - BAR_H - HEADER_H - 1);
        pageTrack = new ScrollTrack(width - 5, BAR_H + HEADER_H - 1, 6,
                height - BAR_H - HEADER_H, pageScroll).colours(0, 0,
                Paint.lighten(SURFACE, 80));
        // Must follow the creation of pageScroll, because layoutPage sizes it.
        layoutPage();
    }

    /** Wraps the open topic's heading (drawn at 1.5x) and body to the page
     *  width and sizes the page scroller to fit them. */
    private void layoutPage() {
        // Leaves an 8-pixel margin on each side of the page.
        int wrap = pageWidth() - 8 * 2;
        // The heading is drawn at 1.5x, so it wraps at wrap / 1.5 to fill the same width on
        // screen; a 234-pixel wrap gives 156.
        heading = font.split(Component.literal(open.title()), (int) (wrap / 1.5f));
        body = font.split(Component.translatable("guide.draconicnext." + open.key() + ".body"),
                wrap);
        // Mirrors page(): 4 pixels above the heading, the heading lines at 1.5x height, a 4-pixel
        // gap, the body lines, then 4 pixels of bottom padding.
        int total = 4
                + (int) (heading.size() * font.lineHeight * 1.5f)
                + 4
                + body.size() * font.lineHeight + 4;
        pageScroll.content(total, font.lineHeight * 3);
    }

    /**
     * Plays the UI click, switches topic and returns the page to its top before re-wrapping, so a
     * long page's offset is not carried into a shorter one.
     */
    private void show(Topic t) {
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        open = t;
        pageScroll.scrollTo(0);
        layoutPage();
    }

    // === Rendering =========================================================

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
            float partialTick) {
        menuBar(g);
        page(g, mouseX, mouseY, partialTick);
        navigation(g, mouseX, mouseY, partialTick);
    }

    /** The menu bar: a solid surface strip across the top of the screen with
     *  a bevelled edge. */
    private void menuBar(GuiGraphicsExtractor g) {
        Paint.fill(g, 0, 0, width, BAR_H, SURFACE);
        int light = Paint.lighten(SURFACE, 48);
        int shade = Paint.darken(SURFACE, 21);
        // Shade along the bottom and right, light along the top and left.
        Paint.fill(g, 0, BAR_H - 1, width, 1, shade);
        Paint.fill(g, width - 1, 0, 1, BAR_H, shade);
        Paint.fill(g, 0, 0, width, 1, light);
        Paint.fill(g, 0, 0, 1, BAR_H, light);
    }

    // === Navigation rail ===================================================

    private void navigation(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The rail spans from the bottom of the menu bar to the bottom of the screen, at its
        // current width.
        int x = 0, y = BAR_H, w = navWidth(), h = height - BAR_H;

        // The rail runs from below the menu bar to the screen's bottom edge:
        // a header strip on top and a narrow strip down the left for the
        // HOME tab.
        {
            int surface = SURFACE;
            Paint.fill(g, x, y, w, h, surface);
            Paint.fill(g, x + w, y, 0.5, h, Paint.darken(surface, 16));
            Paint.fill(g, x, y, w, HEADER_H, Paint.lighten(surface, 16));
            Paint.fill(g, x, y, w, 0.5, Paint.lighten(surface, 32));
            Paint.fill(g, x, y + HEADER_H - 0.5, w, 0.5, Paint.darken(surface, 16));
            Paint.fill(g, x + STRIP - 0.5, y + HEADER_H, 0.5, h - HEADER_H,
                    Paint.darken(surface, 21));
            Paint.fill(g, x + STRIP, y + HEADER_H, 0.5, h - HEADER_H,
                    Paint.lighten(surface, 21));
            Paint.fill(g, x, y + HEADER_H, w, 0.5, Paint.lighten(surface, 32));
            Paint.fill(g, x + STRIP, y + HEADER_H + STRIP - 0.5, w - STRIP, 0.5,
                    Paint.darken(surface, 16));
            Paint.fill(g, x + STRIP, y + h - 2, w - STRIP, 2, Paint.darken(surface, 21));

            // Returning here leaves the whole method, so a collapsed rail draws only its strips,
            // with no labels, rows or scroll track.
            if (navCollapsed) return;
            if (navTrack.shown() && navTrack.isMouseOver(mouseX, mouseY))
                Paint.fill(g, x + w - 4, y + HEADER_H + STRIP, 4, h - HEADER_H - STRIP,
                        Paint.fade(Paint.lighten(surface, 80), 0.2f));
            Paint.text(g, Fmt.tr("guiwiki.label.navigation"), x + 5, y + 2, BODY, false);
            // Cuts the open topic's title with "..." to fit the rail width beside the left strip.
            Paint.centred(g, Paint.fit(open.title(), w - STRIP - 4, "..."),
                    x + STRIP + (w - STRIP) / 2, y + STRIP + 2, BODY, false);
            // The home tab is offered only while some other topic is open, matching the check in
            // mouseClicked.
            if (open != HOME) homeTab(g, y + HEADER_H, mouseX, mouseY);
        }

        // Clips rows scrolled above listTop or below the rail's bottom edge.
        g.enableScissor(x + STRIP, listTop(), x + w - 1, y + h - 2);
        // Rows start at listTop shifted up by the scroll offset, each placed below the previous by
        // its measured height.
        int top = listTop() - navScroll.offset();
        for (int i = 0; i < TOPICS.size(); i++) {
            topicRow(g, TOPICS.get(i), x + STRIP, top, rowWidth(), rowHeights.get(i), mouseX, mouseY);
            top += rowHeights.get(i);
        }
        g.disableScissor();
        navTrack.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * The title runs along the strip, so the tab's length follows the title's text width plus 6
     * pixels.
     */
    private int homeTabHeight() {
        return font.width(HOME.title()) + 6;
    }

    /** The tab back to {@link #HOME}: a bevelled box in the left strip with
     *  HOME's title turned to run along it. */
    private void homeTab(GuiGraphicsExtractor g, int tabTop, int mouseX, int mouseY) {
        int tabH = homeTabHeight();
        // Hit box is the full strip width at the given top, the same rectangle mouseClicked tests.
        boolean hover = Paint.inside(mouseX, mouseY, 0, tabTop, STRIP, tabH);
        int face = hover ? Paint.darken(SURFACE, 32) : 0;
        int top = hover ? Paint.lighten(SURFACE, 64) : Paint.darken(SURFACE, 32);
        Paint.box(g, .5, tabTop + .5, 10.5, tabH - 1, 0.5, face, top);

        // Centres the turned title at x = 6, the middle of the 12-pixel strip, and halfway along
        // the tab.
        Paint.turned(g, HOME.title(), HEADER_H / 2f, tabTop + tabH / 2f, true,
                hover ? Paint.lighten(BODY, 32) : BODY, false);
    }

    private void topicRow(GuiGraphicsExtractor g, Topic t, int x, int y, int w, int h,
                          int mouseX, int mouseY) {
        // && binds before ||: a row is lit when open, or when hovered with the pointer at or below
        // listTop, so rows clipped under the header never light.
        boolean lit = t == open || Paint.inside(mouseX, mouseY, x, y, w, h) && mouseY >= listTop();

        // The row's bevel: the open row and the hovered row are drawn
        // brighter and outlined.
        int face = Paint.lighten(SURFACE, lit ? 64 : 32);
        Paint.fill(g, x + 1, y + 1, w - 2, h - 2, face);
        int upper = Paint.lighten(SURFACE, 80);
        int lower = Paint.darken(SURFACE, 32);
        Paint.fill(g, x + 1, y + 1, w - 2, 0.5, upper);
        Paint.fill(g, x + 1, y + 1, 0.5, h - 2, upper);
        Paint.fill(g, x + 1, y + h - 1, w - 2, 0.5, lower);
        Paint.fill(g, x + w - 1, y + 1, 0.5, h - 2, lower);
        if (lit)
            Paint.edge(g, x + 1, y + 1, w - 2, h - 2, 1, 0xFF000000);

        // The topic's item icon in a slot frame, left of the title.
        int iconX = x + 3;
        // Centres the 18-pixel slot vertically; at the 22-pixel minimum row height this leaves 2
        // pixels above and below.
        int iconY = y + (h - 18) / 2;
        Paint.item(g, t.icon(), iconX + 1, iconY + 1);
        Chrome.frameSlot(g, iconX, iconY, 18, 18);

        int textX = iconX + 20;
        // Must match the width init measured with, or the text could overflow its row's height.
        int textW = w - 28;
        List<FormattedCharSequence> lines = font.split(Component.literal(t.title()), textW);
        // Centres the wrapped block vertically inside the row.
        int ty = y + (h - lines.size() * font.lineHeight) / 2;
        for (FormattedCharSequence line : lines) {
            Paint.text(g, line, textX, ty, HEADING, true);
            ty += font.lineHeight;
        }
    }

    // === Page ==============================================================

    private void page(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The page starts at the rail's right edge and fills the rest of the screen below the bar.
        int x = pageX(), y = BAR_H, w = pageWidth(), h = height - BAR_H;
        int surface = SURFACE;
        int upper = Paint.darken(surface, 21);
        int outer = Paint.lighten(surface, 32);
        int lower = Paint.darken(surface, 48);
        Paint.fill(g, x, y, w, h, surface);
        Paint.fill(g, x, y, w, 0.5, outer);
        Paint.fill(g, x, y + 0.5, w, 0.6, upper);
        Paint.fill(g, x, y + 1, w, HEADER_H - 1, Paint.darken(surface, 8));
        Paint.fill(g, x, y + HEADER_H - 0.5, w, 0.5, lower);
        Paint.fill(g, x, y + h - 1, w, 1, lower);
        // Left edge of the page and right end of its header: a light line
        // with a shade line just inside it.
        Paint.fill(g, x, y, 0.6, h, outer);
        Paint.fill(g, x + 0.6, y + 0.5, 0.6, h - 1, upper);
        Paint.fill(g, x + w - 0.6, y, 0.6, HEADER_H + 0.0, outer);
        Paint.fill(g, x + w - 1.2, y + 0.5, 0.6, HEADER_H - 1.0, upper);

        if (pageTrack.shown() && pageTrack.isMouseOver(mouseX, mouseY))
            Paint.fill(g, x + w - 4, y + HEADER_H, 4, h - HEADER_H,
                    Paint.fade(Paint.lighten(surface, 80), 0.2f));
        Paint.text(g, open.title(), x + 5, y + 3, HEADING, true);

        // Clips the document to below the page header and left of the 4-pixel scroll track.
        g.enableScissor(x + 1, y + HEADER_H, x + w - 4, y + h - 1);
        // One continuous document: heading, then the body beneath on the
        // same page, scrolling under its own header.
        int top = y + HEADER_H + 4 - pageScroll.offset();
        Matrix3x2fStack pose = g.pose();
        for (FormattedCharSequence line : heading) {
            // Each line gets its own push and pop so the scale does not leak; translating before
            // scaling keeps the line's position in screen pixels.
            pose.pushMatrix();
            pose.translate(x + 5.0f, top);
            pose.scale(1.5f, 1.5f);
            Paint.text(g, line, 0, 0, BODY, false);
            pose.popMatrix();
            // Advances by the truncated scaled height, 13 pixels for a 9-pixel line.
            top += (int) (font.lineHeight * 1.5f);
        }
        top += 4;
        for (FormattedCharSequence line : body) {
            Paint.text(g, line, x + 4, top, BODY, false);
            top += font.lineHeight;
        }
        g.disableScissor();
        pageTrack.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // === Input =============================================================

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Widgets, such as the rail toggle, get the click before any area below.
        if (super.mouseClicked(click, doubled)) return true;
        double mouseX = click.x(), mouseY = click.y();
        // The page track is checked before the collapse test because it exists in both rail
        // states.
        if (pageTrack.isMouseOver(mouseX, mouseY) && pageTrack.mouseClicked(click, doubled)) {
            setFocused(pageTrack);
            // Focus plus dragging routes the following drag events to the track.
            setDragging(true);
            return true;
        }
        if (navCollapsed) return false;
        if (navTrack.isMouseOver(mouseX, mouseY) && navTrack.mouseClicked(click, doubled)) {
            setFocused(navTrack);
            setDragging(true);
            return true;
        }
        // Same rectangle homeTab uses: full strip width, starting below the rail header.
        if (open != HOME && Paint.inside(mouseX, mouseY, 0, BAR_H + HEADER_H, STRIP,
                homeTabHeight())) {
            show(HOME);
            return true;
        }
        // Restricts clicks to the visible list area, so rows scrolled beyond the clip cannot be
        // selected.
        if (Paint.inside(mouseX, mouseY, STRIP, listTop(), NAV_W - STRIP - 1,
                height - listTop() - 2)) {
            // Walks rows with the same accumulation as navigation() so hit boxes match the drawn
            // rows.
            int top = listTop() - navScroll.offset();
            for (int i = 0; i < TOPICS.size(); i++) {
                if (Paint.inside(mouseX, mouseY, STRIP, top, rowWidth(), rowHeights.get(i))) {
                    show(TOPICS.get(i));
                    return true;
                }
                top += rowHeights.get(i);
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Both tracks get the release whichever one was dragged, so any drag ends however the
        // pointer moved.
        navTrack.onRelease(click);
        pageTrack.onRelease(click);
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Holding shift asks the scrollers for stepwise scrolling.
        boolean stepwise = minecraft.hasShiftDown();
        // The rail takes the wheel first when the pointer is over it; if it does not consume it,
        // the page test below still runs.
        if (!navCollapsed && mouseX < NAV_W && mouseY > BAR_H && navScroll.wheel(scrollY, stepwise))
            return true;
        if (mouseX >= pageX() && mouseY > BAR_H && pageScroll.wheel(scrollY, stepwise)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // Asks for the game to pause while the tablet is open.
        return true;
    }
}

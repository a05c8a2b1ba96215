package net.calvolor.draconicnext.common.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * A scrollbar: a draggable track that drives a {@link Scroller}.
 * <p>
 * A plain rectangular track - back fill and 1-pixel edge - with a handle sized to content
 * ({@code viewport:content} of the track, at least 4 pixels). It moves only the {@link #scroller() scroller it
 * owns}; whatever else reads that scroller follows along.
 * <p>
 * With {@link #keepTrack} on, the track paints even when there is nothing to scroll.
 * <p>
 * Pressing on the handle drags it from where it was grabbed; pressing elsewhere on the track centres the
 * handle under the pointer and drags from there.
 */
public class ScrollTrack extends AbstractWidget {

    /** Track back, edge and handle colours. */
    public int back = 0xFF000000, edge = 0xFFFFFFFF, handle = 0xFF777777;
    /** Paint the track even when the content fits. */
    public boolean keepTrack;


    /**
     * The only scroller this track moves. Anything else reading it follows along.
     */
    private final Scroller scroller;

    /** Where along the handle the drag grabbed, or {@code -1} while not dragging. */
    private double grabOffset = -1;

    // Construction

    /**
     * @param scroller the model this bar moves.
     */
    public ScrollTrack(final int x, final int y, final int w, final int h, final Scroller scroller) {
        // Empty message: the track has no label or narration.
        super(x, y, w, h, Component.empty());
        this.scroller = scroller;
    }

    public ScrollTrack colours(final int back, final int edge, final int handle) {
        this.back = back;
        this.edge = edge;
        this.handle = handle;
        return this;
    }

    public Scroller scroller() {
        return scroller;
    }

    /** Drawn this frame: visible, and either {@link #keepTrack} is on or there is something to scroll. */
    public boolean shown() {
        return visible && (keepTrack || scroller.scrollable());
    }

    /** The track interior - inside its 1-pixel edge. */
    private int inner() {
        // One pixel of edge at the top and at the bottom.
        return height - 2;
    }

    /** The proportional handle length: {@code viewport:content} of the track, never below 4 pixels. */
    private int handleSize() {
        // With nothing to scroll, the handle would fill the whole interior.
        if (!scroller.scrollable()) return inner();
        // The long multiply keeps large content sizes from overflowing int. Example: inner 98,
        // viewport 50, content 200 gives a 24-pixel handle.
        return Math.max(4, (int) ((long) inner() * scroller.viewport() / Math.max(1, scroller.contentHeight())));
    }

    /** The handle's top edge, where the thumb sits within the track. */
    private int handleTop() {
        // Plus 1 skips the top edge. Continuing the example, travel is 74, so fraction 0.5 puts
        // the handle top at y + 38.
        return getY() + 1 + (int) Math.round(scroller.fraction() * (inner() - handleSize()));
    }

    // Rendering

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                                            final float partialTick) {
        if (!shown()) return;
        Paint.box(g, getX(), getY(), width, height, back, edge);
        // Inset by the 1-pixel edge on each side. The handle is drawn only when there is something
        // to scroll.
        if (scroller.scrollable()) Paint.fill(g, getX() + 1, handleTop(), width - 2, handleSize(), handle);
    }

    // Input

    // A hidden track takes no mouse input.
    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        // A track that is not drawn never takes clicks meant for what lies beneath it.
        return shown() && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // Nothing to scroll leaves grabOffset at -1, so the drags that follow are ignored.
        if (!this.scroller.scrollable()) return;
        // Grab the handle where it is, or recentre it under a track click.
        final int top = this.handleTop(), size = this.handleSize();
        // Inside the handle the grab point is kept. Elsewhere it is the handle's middle, so follow
        // centres the handle on the pointer.
        this.grabOffset = event.y() >= top && event.y() < top + size ? event.y() - top : size / 2.0;
        this.follow(event.y());
    }

    @Override
    protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
        // Only drags that began with a click that set grabOffset move the scroller.
        if (this.grabOffset >= 0) this.follow(event.y());
    }

    @Override
    public void onRelease(final MouseButtonEvent event) {
        this.grabOffset = -1;
    }

    /**
     * Left empty so pressing the track plays no click sound.
     */
    @Override
    public void playDownSound(final SoundManager sounds) {
    }

    /** Move the handle so it sits {@code grabOffset} above {@code mouseY}, and drive the scroller to match.*/
    private void follow(final double mouseY) {
        final int travel = this.inner() - this.handleSize();
        // A handle filling the track leaves no travel, so nothing moves. Out-of-range results are
        // clamped by the scroller. Example: travel 74 with the handle top 37 pixels down gives
        // fraction 0.5.
        if (travel > 0) this.scroller.fraction((mouseY - this.grabOffset - this.getY() - 1) / travel);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
    }
}

package net.calvolor.draconicnext.common.client.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The overlay stack.
 *
 * <p>Every surface that opens on top of the screen becomes an {@link Overlay} here. Painting runs bottom-up;
 * input goes to the top overlay only, so a lower layer never sees an event while something is open above it.
 *
 * <h2>Lifecycle</h2>
 * <ol>
 *   <li>Build with {@code new MyOverlay(...)}; it is not yet shown.</li>
 *   <li>{@link #open(Overlay) open} it: the stack becomes its host and pushes it on top, and the overlay renders
 *       and receives input from then on.</li>
 *   <li>{@link #close(Overlay) close} or {@link #closeAll() closeAll} - the overlay fires
 *       {@link Overlay#closed()} once, then may be opened again.</li>
 * </ol>
 *
 * <h2>Hosts embed this</h2>
 * <p>A host (a screen, a tab) delegates its render/tick/input methods here and can use {@link #isOpen() isOpen}
 * to tell whether anything is covering it.
 *
 * <h2>Re-entrancy</h2>
 * <p>{@link #tick()} walks a copy of the stack, so an overlay may close itself or others while ticking. Input is
 * delivered to the overlay that was on top at the start of the event and is never forwarded to the page underneath.
 */
public final class Overlays {

	/**
	 * Used as a stack: push adds at the head, so peek and plain iteration run top-first and
	 * descendingIterator runs bottom-up.
	 */
	private final Deque<Overlay> stack = new ArrayDeque<>();

	// Opening / closing

	/** Open {@code overlay} on top of everything. Returns it for one-line construction. */
	public <O extends Overlay> O open(final O overlay) {
		// The host is set before the push, so the overlay knows its stack by the time it can
		// render or take input.
		overlay.host = this;
		// Opening an overlay that is already open pushes a second entry; close then removes only
		// the topmost one.
		this.stack.push(overlay);
		return overlay;
	}

	/** Convenience: {@link #closeAll() close} whatever was open, then {@link #open open} this. */
	public <O extends Overlay> O openOnly(final O overlay) {
		this.closeAll();
		return this.open(overlay);
	}

	/** Close {@code overlay}, if it is currently open. */
	public void close(final Overlay overlay) {
		// remove returns false for an overlay that is not open, so closed() fires only once per
		// open, and a repeated close does nothing. It runs after removal, so isOpen and top
		// already exclude it.
		if (this.stack.remove(overlay)) overlay.closed();
	}

	/** Close every overlay, topmost first. */
	public void closeAll() {
		while (!this.stack.isEmpty()) this.close(this.stack.peek());
	}

	public boolean isOpen() {
		return !this.stack.isEmpty();
	}

	/** The overlay currently taking input, or {@code null}. */
	public Overlay top() {
		// Null when nothing is open, which every input method below checks.
		return this.stack.peek();
	}

	/** Whether any open overlay claims the screen point. */
	public boolean covers(final double mouseX, final double mouseY) {
		// Any layer counts, not only the top, so a point over a lower overlay is still covered.
		for (final Overlay overlay : this.stack) {
			if (overlay.covers(mouseX, mouseY)) return true;
		}
		return false;
	}

	// Frame

	/**
	 * Paint the open overlays bottom-up, each on its own {@linkplain GuiGraphicsExtractor#nextStratum() render layer}
	 * so it draws above everything painted before it.
	 */
	public void paint(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
			final float partialTick) {
		// Nothing open means no nextStratum call, so the host's layering is left as it was.
		if (this.stack.isEmpty()) return;
		// Bottom (first opened) to top, so the top overlay paints last and ends up above the rest.
		for (final Iterator<Overlay> order = this.stack.descendingIterator(); order.hasNext(); ) {
			g.nextStratum();
			order.next().render(g, mouseX, mouseY, partialTick);
		}
	}

	/** Advance every open overlay's clock one tick, including those beneath the top one. */
	public void tick() {
		// The array snapshot lets an overlay open or close overlays while ticking without
		// disturbing the deque's iterator. An overlay closed earlier in the same pass still ticks
		// this once.
		for (final Overlay overlay : this.stack.toArray(Overlay[]::new)) overlay.tickAll();
	}

	// Input funnel - only the top overlay sees the input.

	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
		// Captured once, so the event goes to whoever was on top when it arrived. False when
		// nothing is open lets the host handle the event itself.
		final Overlay top = this.top();
		return top != null && top.mouseClicked(event, doubleClick);
	}

	public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
		final Overlay top = this.top();
		return top != null && top.drag(event, dx, dy);
	}

	public boolean mouseReleased(final MouseButtonEvent event) {
		final Overlay top = this.top();
		return top != null && top.release(event);
	}

	public boolean mouseScrolled(final double mouseX, final double mouseY, final double notches) {
		final Overlay top = this.top();
		return top != null && top.scroll(mouseX, mouseY, notches);
	}

	/** Keys go to the top overlay when one is open. */
	public boolean keyPressed(final KeyEvent event) {
		final Overlay top = this.top();
		return top != null && top.key(event);
	}

	public boolean charTyped(final CharacterEvent event) {
		final Overlay top = this.top();
		return top != null && top.typed(event);
	}
}

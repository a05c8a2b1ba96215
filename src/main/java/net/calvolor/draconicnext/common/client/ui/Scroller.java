package net.calvolor.draconicnext.common.client.ui;

/**
 * The scroll model, separate from any widget.
 *
 * <p>Owns the offset, the range, and the two scroll gestures - the wheel and an external drag - so anything
 * that needs to scroll takes a model and delegates. The {@linkplain ScrollTrack bar} is a thin wrapper around
 * one of these.
 */
public final class Scroller {

	private int content; //total scrollable extent
	private int viewport; //visible extent
	private int step = 36; //wheel step
	private double offset; //fractional, so a drag tracks the pointer by its exact proportion

	/**
	 * Content starts at 0, so nothing scrolls until content(...) is set.
	 */
	public Scroller(final int viewport) {
		this.viewport = viewport;
	}

	/** Set the total extent and the wheel step, re-clamping whatever offset was already reached.*/
	public Scroller content(final int height, final int wheelStep) {
		// A negative height counts as empty content, and the wheel step is kept at 1 or more.
		this.content = Math.max(0, height);
		this.step = Math.max(1, wheelStep);
		// Re-clamp so shrinking content pulls an offset that was past the new end back into range.
		this.clamp();
		return this;
	}

	/** Set the visible extent, re-clamping the offset.*/
	public Scroller viewport(final int height) {
		this.viewport = Math.max(1, height);
		this.clamp();
		return this;
	}

	public int contentHeight() {
		return this.content;
	}

	public int viewport() {
		return this.viewport;
	}

	/** How far the content may move before the end - {@code 0} when it fits.*/
	public int range() {
		// Example: content 200 in a 50-pixel viewport gives a range of 150.
		return Math.max(0, this.content - this.viewport);
	}

	/** Whether there is anything to scroll to.*/
	public boolean scrollable() {
		return this.range() > 0;
	}

	/** The offset in pixels, rounded.*/
	public int offset() {
		return (int) Math.round(this.offset);
	}

	/** Where along the range the offset sits, {@code 0..1} - the handle position.*/
	public double fraction() {
		// A zero range would divide by zero, so the fraction reads 0.
		return this.range() == 0 ? 0 : this.offset / this.range();
	}

	/** Drive from a drag: set the offset as a proportion of the range, and re-clamp.*/
	public void fraction(final double t) {
		// Values outside 0..1 clamp to the nearest end.
		this.offset = t * this.range();
		this.clamp();
	}

	public void scrollTo(final double pixels) {
		this.offset = pixels;
		this.clamp();
	}

	public void scrollBy(final double pixels) {
		this.scrollTo(this.offset + pixels);
	}

	/** Scroll until the {@code height}-tall band at {@code top} is visible.*/
	public void reveal(final int top, final int height) {
		// A band above the view aligns its top. A band below aligns its bottom. A visible band
		// leaves the offset alone. A band taller than the viewport, starting at or below the
		// offset, aligns its bottom and loses its top.
		if (top < this.offset) this.scrollTo(top);
		else if (top + height > this.offset + this.viewport) this.scrollTo(top + height - this.viewport);
	}

	/** The wheel. {@code fast} pages the viewport with a one-step overlap, as PageUp does.*/
	public boolean wheel(final double amount, final boolean fast) {
		// False lets the caller pass the wheel on. Only the sign of amount matters: positive
		// scrolls toward 0, one step per event. Paging example: viewport 100 with step 36 moves
		// 64; viewport 50 moves 36.
		if (!this.scrollable() || amount == 0) return false;
		//A page is never shorter than one step.
		this.scrollBy(-Math.signum(amount) * (fast ? Math.max(this.step, this.viewport - this.step) : this.step));
		return true;
	}

	private void clamp() {
		// The integer range widens to double, so the offset stays within 0..range.
		this.offset = Math.clamp(this.offset, 0, this.range());
	}
}

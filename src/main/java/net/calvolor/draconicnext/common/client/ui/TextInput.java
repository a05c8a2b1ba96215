package net.calvolor.draconicnext.common.client.ui;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A text input with its own frame and a value gate.
 *
 * <p>A thin {@link EditBox} subclass: the cursor, blink and selection are the base class's. On top of it:
 * <ul>
 *   <li>an optional flat box behind the text, in {@link #fill} and {@link #edge} colours;</li>
 *   <li>a {@linkplain #accept(Predicate) gate} on the value - a change it rejects is undone;</li>
 *   <li>a responder that only ever hears accepted values.</li>
 * </ul>
 */
public class TextInput extends EditBox {

    /** The box colours, used when framed.*/
    public int fill = 0xFF5F5F60;
    public int edge = 0xFF000000;

    //The push-back state: a rejected value is undone by restoring the last accepted one.
    private Predicate<String> accept = value -> true;
    private Consumer<String> listener = value -> {
    };
    private String accepted = "";
    private boolean restoring;

    // Construction

    /**
     * @param bordered draw a box behind the text and keep the vanilla text padding; otherwise only the glyphs,
     *                 the cursor and the selection appear.
     */
    public TextInput(final int x, final int y, final int w, final int h, final boolean bordered) {
        // The font is read once here and handed to the edit box.
        super(Paint.font(), x, y, w, h, Component.empty());
        this.framed = bordered;
        // Passed to the base class, but isBordered below reports false regardless.
        this.setBordered(bordered);
        this.setTextColor(0xFFE0E0E0);
        this.setTextColorUneditable(0xFF707070);
        // super.setResponder binds the gate as the base responder, because this class's own
        // setResponder override only stores the caller's listener.
        super.setResponder(this::changed);
    }

    public TextInput colours(final int fill, final int edge) {
        this.fill = fill;
        this.edge = edge;
        return this;
    }

    /** The gate on the value. */
    public TextInput accept(final Predicate<String> accept) {
        this.accept = accept;
        return this;
    }

    public TextInput maxLength(final int length) {
        this.setMaxLength(length);
        return this;
    }

    //When the gate says no, restore the last accepted text and keep the cursor within it.
    private void changed(final String value) {
        // Restoring the accepted value fires the responder again. This guard stops that value from
        // being re-tested and the listener from hearing it twice.
        if (this.restoring) return;
        if (!this.accept.test(value)) {
            // Read before setValue, which moves the cursor, and capped to the restored text.
            // Typing "a" onto accepted "12" with the cursor at 3 puts the cursor back at 2.
            final int cursor = Math.min(this.getCursorPosition(), this.accepted.length());
            this.restoring = true;
            // finally clears the flag even if setValue throws, so later edits are still gated.
            try {
                this.setValue(this.accepted);
            } finally {
                this.restoring = false;
            }
            this.setCursorPosition(cursor);
            return;
        }
        this.accepted = value;
        this.listener.accept(value);
    }

    //The base class responder stays bound to the gate; callers' listeners only hear accepted values.
    @Override
    public void setResponder(final Consumer<String> listener) {
        // Replaces any earlier listener; only one is held.
        this.listener = listener;
    }

    /** Programmatic set; the resulting value becomes the accepted one. */
    @Override
    public void setValue(final String value) {
        // In the base class the responder runs inside setValue, so a programmatic value still
        // passes the gate. The value read back afterwards, possibly the restored one, becomes the
        // accepted text.
        super.setValue(value);
        this.accepted = this.getValue();
    }

    // Rendering

    /** Whether this draws its own box behind the text. */
    private final boolean framed;

    /** The vanilla border is never drawn; a framed input paints its own box instead. */
    public boolean isBordered() {
        // The base class never draws its own border. The framed box comes from
        // extractWidgetRenderState instead.
        return false;
    }

    //A framed input keeps the vanilla 4px padding on each side.
    public int getInnerWidth() {
        // Example: a framed input 100 pixels wide has 92 pixels for text.
        return this.framed ? this.width - 8 : this.width;
    }

    @Override
    public void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // A hidden input draws neither its box nor its text.
        if (!this.isVisible()) return;
        // The box is painted before the base draws, so text, cursor and selection sit on top of
        // it.
        if (this.framed) Paint.box(g, this.getX(), this.getY(), this.width, this.height, this.fill, this.edge);
        super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }
}

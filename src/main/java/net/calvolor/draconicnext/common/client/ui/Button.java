package net.calvolor.draconicnext.common.client.ui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The mod's button. Its look is a {@link Skin} chosen at the call site:
 * {@link Skins#vanilla()} or {@link Skins#solid()}.
 *
 * <ul>
 *   <li>Default text colours per state, or a custom one through {@link #textColour(IntSupplier)}
 *   <li>Optional tool tip, revealed after {@link #tooltipDelay(int)} ticks of rest
 *   <li>Optional latching and clicks from any mouse button
 *   <li>Static label, or a dynamic one through {@link #label(Supplier)}
 * </ul>
 */
public class Button extends AbstractWidget {

    /** Colour to use of the label */
    public static final int TEXT = 0xE0E0E0;
    /** Colour to use on hover */
    public static final int TEXT_HOVER = 0xFFFFA0;
    /** Colour for the greyed out disabled text */
    public static final int TEXT_DISABLED = 0xA0A0A0;

    // draw chosen skin and pass when hovered
    public interface Skin {
        // Draws the button frame; hovered tells whether the pointer is over it
        void frame(GuiGraphicsExtractor g, Button button, boolean hovered);

        // Draws the label centred on the button in its current text colour
        default void label(GuiGraphicsExtractor g, Button button, String label, boolean hovered) {
            // Treats the label as 8 px tall: on a 20 px button it sits 6 px below the top.
            Paint.centred(g, label, button.getX() + button.getWidth() / 2,
                    button.getY() + (button.getHeight() - 8) / 2, button.textColour(hovered), true);
        }
    }

    private Skin skin;
    private Supplier<String> labelSource;
    // This is what happens when the button is clicked / pressed
    private Consumer<Button> action = button -> {};
    // tool tip lines, null for none
    private Supplier<List<Component>> tooltip = () -> null;
    // custom colour, overrides the state defaults when set
    private IntSupplier textColour;

    public boolean disabled;
    // latch and press tracking !
    public boolean latch;
    public boolean pressed;
    // shorten the label with ".." when it does not fit
    public boolean fitLabel;
    /** How long the pointer rests on the button (ticks) before the tool tip shows. */
    public int tooltipDelay = 10;

    // accept clicks from any mouse button, not just the left one
    private boolean anyMouseButton;
    private int restTicks;
    // the mouse button of the last click
    private int lastMouseButton;

    public Button(int x, int y, int width, int height, Skin skin, String label) {
        // The super message is only the initial label; getMessage reads labelSource, so narration
        // follows later label changes.
        super(x, y, width, height, Component.literal(label));
        this.skin = skin;

        this.labelSource = () -> label;
    }

    // Create a button with the vanilla skin
    public static Button vanilla(int x, int y, int width, int height, String label) {
        return new Button(x, y, width, height, Skins.vanilla(), label);
    }

    // Same but solid colour
    public static Button solid(int x, int y, int width, int height, String label) {
        return new Button(x, y, width, height, Skins.solid(), label);
    }

    // Swap out the button skin, useful if already constructed
    public Button skin(Skin skin) {
        this.skin = skin;
        return this;
    }

    // current skin
    public Skin skin() {
        return skin;
    }

    public Button onPress(Runnable action) {
        // Wrapped so both overloads store the same Consumer form that press() and onClick call.
        this.action = button -> action.run();
        return this;
    }

    // Variant whose action receives the pressed button
    public Button onPress(Consumer<Button> action) {
        this.action = action;
        return this;
    }

    public Button label(String label) {
        this.labelSource = () -> label;
        return this;
    }

    // Supply the label dynamically
    public Button label(Supplier<String> label) {
        this.labelSource = label;
        return this;
    }

    // Set tool tip to supplied text
    public Button tooltip(Supplier<List<Component>> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    // or supply fixed lines
    public Button tooltip(Component... lines) {
        // List.of copies the array, so later changes to it do not reach the tip, and it throws on
        // a null line.
        List<Component> list = List.of(lines);
        this.tooltip = () -> list;
        return this;
    }

    // How long the pointer must rest over the button before the tool tip shows
    public Button tooltipDelay(int ticks) {
        this.tooltipDelay = ticks;
        return this;
    }

    // Override the text colour
    public Button textColour(IntSupplier colour) {
        this.textColour = colour;
        return this;
    }

    // Latch true
    public Button latch() {
        this.latch = true;
        return this;
    }

    public Button disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    // fire for all mouse buttons
    public Button anyMouseButton() {
        this.anyMouseButton = true;
        return this;
    }

    // long text
    public Button fitLabel() {
        this.fitLabel = true;
        return this;
    }

    public String label() {
        return labelSource.get();
    }

    public void press() {
        action.accept(this);
    }

    public int lastMouseButton() {
        return lastMouseButton;
    }

    public void moveTo(int x, int y) {
        setX(x);
        setY(y);
    }

    // The custom colour if set, else the default for the disabled / hovered state
    public int textColour(boolean hovered) {
        // A custom colour wins over the disabled and hover colours alike, so a disabled button
        // with one does not grey out.
        if (textColour != null) {
            return textColour.getAsInt();
        }

        return disabled ? TEXT_DISABLED : hovered ? TEXT_HOVER : TEXT;
    }

    // Whether a custom text colour is set
    public boolean customTextColour() {
        return textColour != null;
    }

    /**
     * Whether this button reads lit: its pressed state if it latches, its hover state
     * otherwise.
     */
    public boolean lit(boolean hovered) {
        // Only lit() reads pressed; the owner of a latching button keeps it in step.
        return latch ? pressed : hovered;
    }

    public void tick() {
        // Counts consecutive ticks of visible hover. One tick off, or hidden, resets it to 0, so
        // the tip delay restarts.
        restTicks = visible && isHovered ? restTicks + 1 : 0;
    }

    // Extracts all the data for drawing
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
            float partialTick) {

        boolean hovered = this.isHovered;
        skin.frame(guiGraphics, this, hovered);

        // the label, shortened to fit when asked
        String shown = labelSource.get();
        if (fitLabel) {
            // Leaves 3 px on each side; a 60 px button fits the label into 54 px.
            shown = Paint.fit(shown, width - 6, "..");
        }
        // An empty label draws nothing, leaving only the frame.
        if (!shown.isEmpty()) {
            skin.label(guiGraphics, this, shown, hovered);
        }

        // With the default delay of 10 the tip shows from the tenth rested tick; a delay of 0 or
        // less shows it on the first hovered frame.
        if (hovered && restTicks >= tooltipDelay) {
            List<Component> lines = tooltip.get();

            if (lines != null && !lines.isEmpty()) {
                guiGraphics.setComponentTooltipForNextFrame(Paint.font(), lines, mouseX, mouseY);
            }
        }
    }

    public boolean isActive() {
        // disabled is folded in here alongside visible.
        return visible && !disabled;
    }

    // left click only, unless any mouse button is allowed
    @Override
    protected boolean isValidClickButton(MouseButtonInfo info) {
        // Button 0 is the left mouse button.
        return anyMouseButton || info.button() == 0;
    }

    // Records which mouse button clicked, then runs the action
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Recorded before the action runs, so the action can read lastMouseButton() for the click
        // that fired it.
        lastMouseButton = event.button();
        action.accept(this);
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // narrates the button
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        this.defaultButtonNarrationText(narration);
    }

    @Override
    public Component getMessage() {
        return Component.literal(labelSource.get());
    }
}

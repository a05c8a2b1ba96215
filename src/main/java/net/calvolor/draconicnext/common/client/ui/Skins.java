package net.calvolor.draconicnext.common.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Button skins.
 *
 * <p>The vanilla sprite frame, a solid box with a hover edge, an outlined variant with its own label, and a
 * variant with a turned label for vertical buttons.
 */
public final class Skins {

	private Skins() {
	}

	// Vanilla - the GUI's own button sprites

	private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
	private static final Identifier SPRITE_OFF = Identifier.withDefaultNamespace("widget/button_disabled");
	private static final Identifier SPRITE_LIT = Identifier.withDefaultNamespace("widget/button_highlighted");

	/**
	 * One shared instance: it reads everything it needs from the button, so it holds no state.
	 */
	private static final Button.Skin VANILLA = (g, button, hovered) -> {
		// Disabled takes precedence over highlighted.
		final Identifier sprite = button.disabled ? SPRITE_OFF
				: button.lit(hovered) ? SPRITE_LIT : SPRITE;
		// The sprite is stretched to the button's full size.
		g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite,
				button.getX(), button.getY(), button.getWidth(), button.getHeight());
	};

	public static Button.Skin vanilla() {
		return VANILLA;
	}

	// Flat rectangles

	/** Black fill with a grey edge that lightens on hover.*/
	public static Solid solid() {
		// A new instance each call, because Solid's colours are public fields. Changing one skin
		// never touches another.
		return new Solid(0xFF000000, 0xFF555555, 0xFF777777);
	}

	public static Solid solid(final int base, final int edge, final int edgeHovered) {
		return new Solid(base, edge, edgeHovered);
	}

	/** A solid box whose label is drawn centred without shadow, white unless the button sets its own text colour. */
	public static Solid outlined(final int base, final int edge, final int edgeHovered) {
		return new Solid(base, edge, edgeHovered) {
			@Override
			public void label(final GuiGraphicsExtractor g, final Button button, final String text, final boolean hovered) {
				// 0xFFFFFF has no alpha; Paint's text helpers force it opaque.
				final int colour = button.customTextColour() ? button.textColour(hovered) : 0xFFFFFF;
				// Vertically centred by integer-halving the line height.
				Paint.centred(g, text, button.getX() + button.getWidth() / 2,
						button.getY() + button.getHeight() / 2 - Paint.font().lineHeight / 2, colour, false);
			}
		};
	}

	/** The accent: a translucent dark box with a violet edge that turns green on hover.*/
	public static Solid violet() {
		// The 0x88 alpha makes the fill about half transparent.
		return outlined(0x88000000, 0xFF440066, 0xFF009900);
	}

	/** The same box with its label turned to read bottom-to-top, for vertical buttons. */
	public static Solid vertical(final int base, final int edge, final int edgeHovered) {
		return new Solid(base, edge, edgeHovered) {
			@Override
			public void label(final GuiGraphicsExtractor g, final Button button, final String text, final boolean hovered) {
				// Float centres keep odd button sizes exactly centred. Unlike outlined, this
				// always uses the button's text colour and a shadow.
				Paint.turned(g, text, button.getX() + button.getWidth() / 2f,
						button.getY() + button.getHeight() / 2f, true, button.textColour(hovered), true);
			}
		};
	}

	/** A flat rectangle: filled box with an edge that changes on hover. The label is left to the default. */
	public static class Solid implements Button.Skin {
		public int fill, edge, edgeHover;

		public Solid(final int fill, final int edge, final int edgeHover) {
			this.fill = fill;
			this.edge = edge;
			this.edgeHover = edgeHover;
		}

		/**
		 * Overridable hooks: frame reads colours through them, so a subclass can vary them per
		 * button or state. The fill ignores hover.
		 */
		public int fill(final Button button, final boolean hovered) {
			return this.fill;
		}

		public int edge(final Button button, final boolean hovered) {
			return hovered ? this.edgeHover : this.edge;
		}

		@Override
		public void frame(final GuiGraphicsExtractor g, final Button button, final boolean hovered) {
			// Drawn with the 1-pixel border overload.
			Paint.box(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
					this.fill(button, hovered), this.edge(button, hovered));
		}
	}
}

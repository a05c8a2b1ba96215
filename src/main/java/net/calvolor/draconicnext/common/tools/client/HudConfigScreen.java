package net.calvolor.draconicnext.common.tools.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.calvolor.draconicnext.common.armor.client.HudSettings;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.UiScreen;

/**
 * The layout editor of the info HUD and the armor HUD. Each HUD is framed where it sits and can be
 * dragged about; the mouse wheel over a frame resizes it. The panel in the middle switches each HUD on
 * or off, steps its scale and its resting fade, and for the armor HUD its rotation and readouts. While
 * this screen is open the HUD shows placeholder lines at full opacity. Changes are saved to
 * {@link HudSettings} when the screen closes.
 */
public final class HudConfigScreen extends UiScreen {
	private static final int PANEL_W = 220;
	private static final int PANEL_H = 150;
	private static final int COLUMN_W = 98;
	/** Scale change per click or wheel notch, in percent. */
	private static final int SCALE_STEP = 10;
	private static final int EDGE = 0xFF004444;
	private static final int FRAME = 0xFF00AAAA;
	private static final int FRAME_LIT = 0xFF00FFFF;
	private static final int FRAME_HIDDEN = 0xFFAA2222;

	private enum Hud { INFO, ARMOR }

	private final Screen parent;
	/** The HUD being dragged, with the pointer's offset from its anchor. */
	private Hud dragging;
	private double grabX;
	private double grabY;
	private boolean changed;

	public HudConfigScreen(Screen parent) {
		super(Component.translatable("gui.draconicnext.hud_config"));
		this.parent = parent;
	}

	private static HudSettings settings() {
		return HudSettings.get();
	}

	private int left() {
		return this.width / 2 - PANEL_W / 2;
	}

	private int top() {
		return this.height / 2 - PANEL_H / 2;
	}

	@Override
	protected void init() {
		int infoX = left() + 8;
		int armorX = left() + PANEL_W - 8 - COLUMN_W;
		int y = top() + 42;

		addRenderableWidget(toggle(infoX, y, "shown", () -> settings().infoShown, () -> settings().infoShown ^= true));
		addRenderableWidget(small(infoX, y + 16, "-", () -> scale(Hud.INFO, -SCALE_STEP)));
		addRenderableWidget(small(infoX + COLUMN_W - 20, y + 16, "+", () -> scale(Hud.INFO, SCALE_STEP)));
		addRenderableWidget(Button.vanilla(infoX, y + 32, COLUMN_W, 14, "")
				.label(() -> fadeLabel(settings().infoFade))
				.onPress(() -> {
					settings().infoFade = (settings().infoFade + 1) % HudSettings.FADE_MODES;
					changed = true;
				}));

		addRenderableWidget(toggle(armorX, y, "shown", () -> settings().armorShown, () -> settings().armorShown ^= true));
		addRenderableWidget(small(armorX, y + 16, "-", () -> scale(Hud.ARMOR, -SCALE_STEP)));
		addRenderableWidget(small(armorX + COLUMN_W - 20, y + 16, "+", () -> scale(Hud.ARMOR, SCALE_STEP)));
		addRenderableWidget(Button.vanilla(armorX, y + 32, COLUMN_W, 14, "")
				.label(() -> fadeLabel(settings().armorFade))
				.onPress(() -> {
					settings().armorFade = (settings().armorFade + 1) % HudSettings.FADE_MODES;
					changed = true;
				}));
		addRenderableWidget(toggle(armorX, y + 48, "rotated", () -> settings().armorRotated, () -> settings().armorRotated ^= true));
		addRenderableWidget(toggle(armorX, y + 64, "numbers", () -> settings().armorNumbers, () -> settings().armorNumbers ^= true));

		addRenderableWidget(Button.vanilla(this.width / 2 - 30, top() + PANEL_H - 20, 60, 14, Fmt.tr("gui.done"))
				.onPress(this::onClose));
	}

	/** A column-wide on/off switch for one setting. */
	private Button toggle(int x, int y, String key, BooleanSupplier state, Runnable flip) {
		return Button.vanilla(x, y, COLUMN_W, 14, "")
				.label(() -> Fmt.tr("gui.draconicnext.hud_config." + key) + ": "
						+ Fmt.tr(state.getAsBoolean() ? "config.field.on.state" : "config.field.off.state"))
				.onPress(() -> {
					flip.run();
					changed = true;
				});
	}

	private static Button small(int x, int y, String label, Runnable action) {
		return Button.vanilla(x, y, 20, 14, label).onPress(action);
	}

	private static String fadeLabel(int mode) {
		return Fmt.tr("gui.draconicnext.hud_config.fade") + ": " + Fmt.percent(HudSettings.restingOpacity(mode));
	}

	private void scale(Hud hud, int step) {
		HudSettings settings = settings();
		if (hud == Hud.INFO) {
			settings.infoScale = Math.clamp(settings.infoScale + step, HudSettings.MIN_SCALE, HudSettings.MAX_SCALE);
		} else {
			settings.armorScale = Math.clamp(settings.armorScale + step, HudSettings.MIN_SCALE, HudSettings.MAX_SCALE);
		}
		changed = true;
	}

	// — where the HUDs sit ————————————————————————————

	/** The placeholder lines the info HUD shows while this screen is open. */
	private static List<String> placeholder() {
		return List.of(Fmt.tr("info.de.hudDisplayConfigTxt1.txt"), "", "", "", Fmt.tr("info.de.hudDisplayConfigTxt3.txt"));
	}

	/** A HUD's anchor in screen pixels. */
	private int anchorX(Hud hud) {
		return (hud == Hud.INFO ? settings().infoX : settings().armorX) * this.width / 1000;
	}

	private int anchorY(Hud hud) {
		return (hud == Hud.INFO ? settings().infoY : settings().armorY) * this.height / 1000;
	}

	/**
	 * The rectangle {@code {x, y, w, h}} a HUD covers on screen, laid out the way {@code ArmorHud} draws it:
	 * the info box beside its anchor, pushed back on screen at the edges; the armor gauges below and right
	 * of theirs, upright or on their side.
	 */
	private int[] area(Hud hud) {
		HudSettings settings = settings();
		if (hud == Hud.INFO) {
			float scale = settings.infoScale / 100F;
			List<String> lines = placeholder();
			int textW = 0;
			for (String line : lines) {
				textW = Math.max(textW, font.width(line));
			}
			int textH = lines.size() * 10 - 2;
			int x = (int) (anchorX(hud) / scale);
			int y = (int) (anchorY(hud) / scale);
			int bx = x + 12;
			int by = y - 12;
			if (bx + textW > (int) (this.width / scale)) {
				bx -= 28 + textW;
			}
			if (by + textH + 6 > (int) (this.height / scale)) {
				by = (int) (this.height / scale) - textH - 6;
			}
			return scaled(bx - 4, by - 4, textW + 8, textH + 8, scale);
		}
		float scale = settings.armorScale / 100F;
		int x = anchorX(hud);
		int y = anchorY(hud);
		int[] local = settings.armorRotated
				? new int[] { -15, 0, 119, settings.armorNumbers ? 27 : 17 }
				: new int[] { 0, 0, settings.armorNumbers ? 80 : 17, 122 };
		int[] box = scaled(local[0], local[1], local[2], local[3], scale);
		box[0] += x;
		box[1] += y;
		return box;
	}

	private static int[] scaled(int x, int y, int w, int h, float scale) {
		return new int[] { Math.round(x * scale), Math.round(y * scale), Math.max(4, Math.round(w * scale)), Math.max(4, Math.round(h * scale)) };
	}

	private Hud hudAt(double mouseX, double mouseY) {
		// The armor HUD is the smaller target, so it wins where the two overlap.
		for (Hud hud : new Hud[] { Hud.ARMOR, Hud.INFO }) {
			int[] box = area(hud);
			if (Paint.inside(mouseX, mouseY, box[0], box[1], box[2], box[3])) {
				return hud;
			}
		}
		return null;
	}

	private boolean overPanel(double mouseX, double mouseY) {
		return Paint.inside(mouseX, mouseY, left(), top(), PANEL_W, PANEL_H);
	}

	// — drawing ————————————————————————————————————

	/** No backdrop: the HUDs behind must stay visible. */
	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Hud over = dragging != null ? dragging : overPanel(mouseX, mouseY) ? null : hudAt(mouseX, mouseY);
		frame(g, Hud.INFO, "gui.draconicnext.hud_config.info", settings().infoShown, over == Hud.INFO);
		frame(g, Hud.ARMOR, "gui.draconicnext.hud_config.armor", settings().armorShown, over == Hud.ARMOR);

		int left = left();
		int top = top();
		Paint.fill(g, left, top, PANEL_W, PANEL_H, 0xAF000000);
		Paint.edge(g, left - 2, top - 2, PANEL_W + 4, PANEL_H + 4, 2, EDGE);
		Paint.centred(g, title.getString(), left + PANEL_W / 2, top + 6, 0x00FFFF, true);
		Paint.centred(g, Paint.fit(Fmt.tr("gui.draconicnext.hud_config.hint"), PANEL_W - 8, ".."), left + PANEL_W / 2, top + 17, 0xAAAAAA, false);
		Paint.centred(g, Fmt.tr("gui.draconicnext.hud_config.info"), left + 8 + COLUMN_W / 2, top + 31, 0xFFFFFF, false);
		Paint.centred(g, Fmt.tr("gui.draconicnext.hud_config.armor"), left + PANEL_W - 8 - COLUMN_W / 2, top + 31, 0xFFFFFF, false);
	}

	/** A HUD's outline with its name; red while the HUD is switched off. */
	private void frame(GuiGraphicsExtractor g, Hud hud, String name, boolean shown, boolean lit) {
		int[] box = area(hud);
		int edge = !shown ? FRAME_HIDDEN : lit ? FRAME_LIT : FRAME;
		Paint.box(g, box[0], box[1], box[2], box[3], lit ? 0x4000FFFF : 0x20000000, edge);
		// The anchor the position is measured from.
		Paint.fill(g, anchorX(hud) - 2, anchorY(hud), 5, 1, edge);
		Paint.fill(g, anchorX(hud), anchorY(hud) - 2, 1, 5, edge);
		String label = Fmt.tr(name);
		int labelY = box[1] >= 10 ? box[1] - 9 : box[1] + box[3] + 1;
		Paint.text(g, label, Math.clamp(box[0], 0, Math.max(0, this.width - Paint.width(label))), labelY, edge, true);
	}

	@Override
	protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int y = top() + 42 + 16 + 3;
		Paint.centred(g, settings().infoScale + "%", left() + 8 + COLUMN_W / 2, y, 0xFFFFFF, false);
		Paint.centred(g, settings().armorScale + "%", left() + PANEL_W - 8 - COLUMN_W / 2, y, 0xFFFFFF, false);
	}

	// — input ——————————————————————————————————————

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}
		if (event.button() != 0 || overPanel(event.x(), event.y())) {
			return false;
		}
		Hud hud = hudAt(event.x(), event.y());
		if (hud == null) {
			return false;
		}
		dragging = hud;
		grabX = event.x() - anchorX(hud);
		grabY = event.y() - anchorY(hud);
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (dragging == null) {
			return super.mouseDragged(event, dragX, dragY);
		}
		int x = Math.clamp(Math.round((event.x() - grabX) * 1000.0 / Math.max(1, this.width)), 0, 1000);
		int y = Math.clamp(Math.round((event.y() - grabY) * 1000.0 / Math.max(1, this.height)), 0, 1000);
		if (dragging == Hud.INFO) {
			settings().infoX = x;
			settings().infoY = y;
		} else {
			settings().armorX = x;
			settings().armorY = y;
		}
		changed = true;
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (dragging != null && event.button() == 0) {
			dragging = null;
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (scrollY != 0 && !overPanel(mouseX, mouseY)) {
			Hud hud = hudAt(mouseX, mouseY);
			if (hud != null) {
				scale(hud, scrollY > 0 ? SCALE_STEP : -SCALE_STEP);
				return true;
			}
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (super.keyPressed(event)) {
			return true;
		}
		if (!minecraft.options.keyInventory.matches(event)) {
			return false;
		}
		onClose();
		return true;
	}

	/** Back to the screen it was opened from. */
	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	/** The layout is written out once, whichever way the screen goes. */
	@Override
	public void removed() {
		super.removed();
		if (changed) {
			changed = false;
			HudSettings.save();
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}

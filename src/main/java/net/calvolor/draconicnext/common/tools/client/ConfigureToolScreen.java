/*
 * Edits the settings of the tool held in one inventory slot of the local player, always reading
 * the stack from that slot rather than keeping a copy. The field rows come from ToolFields;
 * refresh closes the screen when the slot's item changes or is no longer configurable, rebuilds
 * the widgets when the row keys change, and otherwise ticks the inner Adjuster. Clicking a field
 * selects it and hands its row to the Adjuster, which draws and handles the editor strip. Every
 * edit goes to the server as a ToolActionPayload carrying the slot, a key and a number, and the
 * new values show up only once the stack in the slot changes.
 */
package net.calvolor.draconicnext.common.tools.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.TextInput;
import net.calvolor.draconicnext.common.client.ui.UiScreen;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ToolActionPayload;
import net.calvolor.draconicnext.common.tools.ToolData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Adjusts the current profile of the tool in one inventory slot: a grid of
 * fields, the selected one edited below as a slider, choice list or switch,
 * with the item spinning above and the profile name editable at the top.
 */
public final class ConfigureToolScreen extends UiScreen {
	/**
	 * Fields sit in two columns inside this strip: the left column spans 1 to 139, and the right
	 * starts at 1 + 138 + 42 = 181 and ends at 319.
	 */
	private static final int STRIP_W = 320;
	private static final int FIELD_W = 138;
	private static final int LIT_EDGE = 0xFF009999;
	private static final int IDLE_EDGE = 0xFF220033;
	private static final int EDGE = 0xFF004444;

	/** The current profile's name: keyed in, echoed to the server as typed. */
	private TextInput profileName;

	private final Screen parent;
	private final int slot;
	private final Item item;
	/**
	 * Stays empty until init succeeds, so painting and hit tests before then find no fields.
	 */
	private List<ToolFields.Row> rows = List.of();
	/**
	 * -1 means no field is selected; selectedRow also treats an index past the end as none, so an
	 * index kept through a rebuild with fewer rows is harmless.
	 */
	private int selected = -1;
	/** The spinning model, rebuilt as the item in the slot changes. */
	private ItemEntity spinner;
	private final Adjuster adjuster = new Adjuster();

	public ConfigureToolScreen(Screen parent, int slot) {
		super(Component.translatable("gui.de.configureItem.txt"));
		this.parent = parent;
		this.slot = slot;
		// Kept as the identity check for init and refresh, so a different item arriving in the
		// slot closes the screen rather than editing it.
		this.item = slotStack(slot).getItem();
	}

	private static ItemStack slotStack(int slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a player this gives the empty stack, so the item checks fail unless the screen
		// was opened on an empty slot.
		return player == null ? ItemStack.EMPTY : player.getInventory().getItem(slot);
	}

	private ItemStack stack() {
		return slotStack(slot);
	}

	private int cx() {
		return this.width / 2;
	}

	private int cy() {
		return this.height / 2;
	}

	protected void init() {
		// Builds nothing on a mismatch; the next refresh then closes the screen.
		if (stack().getItem() != item) {
			return;
		}
		this.rows = ToolFields.rows(stack());
		adjuster.reset();
		ToolData.Config config = ConfigurableItem.config(stack());
		// rebuildWidgets runs init again, so text already typed is carried into the new field, and
		// only the first build starts from the selected profile's name.
		String name = profileName != null ? profileName.getValue() : config.name(config.selected());
		this.profileName = addRenderableWidget(new TextInput(cx() + 50, cy() - 115, 105, 14, false).maxLength(20));
		profileName.setValue(name);
		// The responder is attached after setValue on a fresh field, so filling in the starting
		// name sends nothing, while each later edit sends one rename.
		profileName.setResponder(text -> send(ToolActionPayload.Action.RENAME_PROFILE, text, 0));
	}

	@Override
	protected void refresh() {
		ItemStack stack = stack();
		if (stack.getItem() != item || !ToolConfigScreen.configurable(stack)) {
			this.minecraft.gui.setScreen(null);
			return;
		}
		List<String> keys = ToolFields.rows(stack).stream().map(ToolFields.Row::key).toList();
		// Compares the key lists in order, so a field added, removed or moved triggers a rebuild,
		// which resets the Adjuster; the Adjuster does not tick on that refresh.
		if (!keys.equals(rows.stream().map(ToolFields.Row::key).toList())) {
			rebuildWidgets();
		} else {
			adjuster.tick();
		}
	}

	private void send(ToolActionPayload.Action action, String key, double value) {
		DraconicNext.platform().sendToServer(new ToolActionPayload(action, slot, key, value));
	}

	private void click(float pitch) {
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
	}

	/** Fields are two a line; a long list shrinks each line to fit. */
	private int fieldHeight() {
		// Worked example: 12 rows give 180 / 12 = 15, while 6 rows give 30, capped at 20; with no
		// rows the max(1) avoids division by zero.
		return Math.min(20, 180 / Math.max(1, rows.size()));
	}

	private int fieldX(int index) {
		return cx() - STRIP_W / 2 + 1 + (index % 2) * (FIELD_W + 42);
	}

	private int fieldY(int index) {
		return cy() - 103 + (index / 2) * fieldHeight();
	}

	private int fieldAt(double mouseX, double mouseY) {
		for (int i = 0; i < rows.size(); i++) {
			// The hit box is one pixel shorter than the line step, leaving a gap between lines;
			// the first match wins.
			if (Paint.inside(mouseX, mouseY, fieldX(i), fieldY(i), FIELD_W, fieldHeight() - 1)) {
				return i;
			}
		}
		return -1;
	}

	private ToolFields.Row selectedRow() {
		return selected < 0 || selected >= rows.size() ? null : rows.get(selected);
	}

	@Override
	protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int cx = cx();
		int cy = cy();
		// Dark panel behind everything, with a framed edge and two divider lines marking off the
		// editor strip between cy - 8 and cy + 12.
		Paint.fill(g, cx - STRIP_W / 2, cy - 120, STRIP_W, 235, 0xAF000000);
		Paint.edge(g, cx - STRIP_W / 2 - 2, cy - 122, STRIP_W + 4, 239, 2, EDGE);
		Paint.fill(g, cx - STRIP_W / 2, cy - 8, STRIP_W, 2, EDGE);
		Paint.fill(g, cx - STRIP_W / 2, cy + 12, STRIP_W, 2, EDGE);
		Paint.box(g, cx - 20, cy - 103, 40, 92, 0xFF000000, 0xFFFF0000);
		spinningItem(g, cx, cy, partialTick);
		Paint.centred(g, title.getString(), cx, cy - 116, 0x00FFFF, true);

		ToolFields.Row row = selectedRow();
		if (row != null) {
			// The selected field's description is wrapped to the strip width minus 10 and stacked
			// 12 pixels apart below the lower divider.
			List<FormattedCharSequence> lines = Paint.wrap(Component.translatable(ToolFields.descriptionKey(row)), STRIP_W - 10);
			for (int i = 0; i < lines.size(); i++) {
				Paint.text(g, lines.get(i), cx - STRIP_W / 2 + 1, cy + 16 + i * 12, 0xFFFFFF, false);
			}
		}
		// Backdrop behind the profile name input, which spans cx + 50 to cx + 155.
		Paint.fill(g, cx + STRIP_W / 2 - 113, cy - 118, 108, 14, 0x50303030);
	}

	/** Renders the slot's item as a turning item entity inside the box above the fields. */
	private void spinningItem(GuiGraphicsExtractor g, int cx, int cy, float partialTick) {
		ItemStack stack = stack();
		if (minecraft.level == null || stack.isEmpty()) {
			return;
		}
		// Compares single-item copies, so a change in count alone keeps the same entity, while any
		// other change to the stack builds a new one.
		if (spinner == null || !ItemStack.matches(spinner.getItem(), stack.copyWithCount(1))) {
			spinner = new ItemEntity(minecraft.level, 0, 0, 0, stack.copyWithCount(1));
			spinner.setId(-1);
		}
		EntityRenderState state = minecraft.getEntityRenderDispatcher().getRenderer(spinner).createRenderState(spinner, partialTick);
		if (!(state instanceof ItemEntityRenderState itemState) || itemState.item.isEmpty()) {
			return;
		}
		// Resets the per-frame state to a still pose with no age, bob, shadow or outline, so only
		// the rotation below moves the model.
		itemState.ageInTicks = 0;
		itemState.bobOffset = 0;
		itemState.count = 1;
		itemState.shadowPieces.clear();
		itemState.outlineColor = 0;
		float scale = 48;
		// Turns 2 degrees per tick about Y, using partialTick between ticks, after flipping the
		// model by π about X and tilting it 45 degrees about Z.
		Quaternionf turn = new Quaternionf().rotateY((float) Math.toRadians((this.ticks + partialTick) * 2.0f)).rotateX((float) Math.PI).rotateZ((float) Math.PI / 4);
		AABB box = itemState.item.getModelBoundingBox();
		// The pivot is the model's centre, raised by 0.1625 plus half its height, then rotated
		// into the turned frame and negated, so the model spins in place about its centre.
		Vector3f pivot = new Vector3f((float) box.getCenter().x, 0.1625f + (float) box.getYsize() / 2, (float) box.getCenter().z);
		turn.transform(pivot).negate();
		int x0 = cx - 19;
		int y0 = cy - 102;
		int x1 = cx + 19;
		int y1 = cy - 12;
		// The box's vertical centre is cy - 57 and the target is cy - 60, so the pivot moves by -3
		// / 48 = -0.0625 model units.
		pivot.add(0, (cy - 60 - (y0 + y1) / 2f) / scale, 0);
		g.entity(state, scale, pivot, turn, null, x0, y0, x1, y1);
	}

	@Override
	protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int height = fieldHeight() - 1;
		for (int i = 0; i < rows.size(); i++) {
			int x = fieldX(i);
			int y = fieldY(i);
			// A field is lit when it is selected or under the pointer.
			boolean lit = selected == i || Paint.inside(mouseX, mouseY, x, y, FIELD_W, height);
			Paint.box(g, x, y, FIELD_W, height, 0xFF000000, lit ? LIT_EDGE : IDLE_EDGE);
			Paint.centred(g, ToolFields.name(rows.get(i)), x + FIELD_W / 2, y + height / 2 - font.lineHeight / 2, 0xFFFFFF, false);
		}
		// Painted after the fields, so the editor and an open choice list draw over them.
		adjuster.paint(g, mouseX, mouseY, partialTick);
	}


	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Any click outside the name input drops its focus, which lets the inventory key close the
		// screen again.
		if (profileName != null && !profileName.isMouseOver(event.x(), event.y())) {
			profileName.setFocused(false);
		}
		if (event.button() == 0) {
			int field = fieldAt(event.x(), event.y());
			// Clicking the field that is already selected changes nothing, so an open list or a
			// moving knob keeps its state.
			if (field >= 0 && field != selected) {
				click(1.0f);
				selected = field;
				adjuster.select(rows.get(field));
			}
			// Runs after selection, so the same click also reaches the newly chosen row's editor.
			adjuster.press(event.x(), event.y());
		}
		// Left clicks are always reported as handled, even when they hit nothing.
		return super.mouseClicked(event, doubleClick) || event.button() == 0;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 0) {
			adjuster.release(event.x());
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (super.keyPressed(event)) {
			return true;
		}
		/* Typing the inventory key into the profile name must not close the screen. */
		if (profileName != null && profileName.isFocused() || !minecraft.options.keyInventory.matches(event)) {
			return false;
		}
		// Returns to the screen this one was opened from, not to the game.
		minecraft.gui.setScreen(parent);
		return true;
	}

	/**
	 * The editor for the selected field: a slider, a choice list that opens
	 * below, or a switch, drawn and clicked through the screen.
	 */
	private final class Adjuster {
		/**
		 * Height of the backdrop behind a fully opened choice list.
		 */
		private static final int OPEN_EXTRA = 103;

		private ToolFields.Row row;
		private boolean listOpen;
		private boolean dragging;
		/**
		 * Both run from 0 (closed) to 1 (open); lastOpen keeps the previous tick's value so
		 * painting can blend between the two.
		 */
		private float open;
		private float lastOpen;
		private final Eased knob = new Eased(70);
		/**
		 * A negative value means no value is awaiting the server.
		 */
		private double dropped = -1;
		private int dropTicks;

		int x() {
			return cx() - STRIP_W / 2;
		}

		int y() {
			return cy() - 6;
		}

		void reset() {
			row = null;
			dragging = false;
			listOpen = false;
			open = lastOpen = 0;
			dropped = -1;
		}

		void select(ToolFields.Row next) {
			row = next;
			listOpen = false;
			dragging = false;
			dropped = -1;
			// Snapping the knob to the new row's value keeps it from easing over from the previous
			// field's position.
			knob.snap((float) safePosition());
		}

		private double safePosition() {
			// Any row other than a slider, and no row at all, reads as 0; slider positions are
			// clamped into 0..1.
			return row == null || row.control() != ToolFields.Control.SLIDER ? 0 : Math.clamp(ToolFields.position(row, stack()), 0, 1);
		}

		void tick() {
			// init's reset clears row, so after a rebuild the kept selection index is applied to
			// the new rows here on the next tick.
			if (selectedRow() != row) {
				select(selectedRow());
			}
			lastOpen = open;
			// Moves 0.2 a tick, so the list opens or closes fully in five ticks.
			open = Math.clamp(open + (listOpen ? 0.2f : -0.2f), 0, 1);
			// The held value is dropped after 20 ticks, or sooner once the slot's value is within
			// 0.001 of it.
			if (dropped >= 0 && (--dropTicks <= 0 || Math.abs(safePosition() - dropped) < 0.001)) {
				dropped = -1;
			}
		}

		private double pointerPosition(double mouseX) {
			// Maps the track from x + 7 to x + 313 onto 0..1; for example, a pointer at x + 160
			// gives 153 / 306 = 0.5.
			return Math.clamp((mouseX - 3 - (x() + 4)) / (STRIP_W - 14), 0, 1);
		}

		private List<int[]> choiceCells() {
			List<int[]> cells = new ArrayList<>();
			// Cells exist only while the list is fully open, so clicks during the animation miss
			// them.
			if (row == null || row.control() != ToolFields.Control.CHOICE || open < 1) {
				return cells;
			}
			Map<Integer, String> choices = ToolFields.choices(row);
			// Allows up to eight lines of choices, so the column count is the number of choices
			// divided by 8, rounded up.
			int columns = Math.max(1, (choices.size() + 7) / 8);
			// Adds a column when the leftover width would fit another cell; for example, 150
			// choices need 19 columns, and 320 % 19 = 16 matches a cell width of 16, so 20 columns
			// are used.
			if (STRIP_W % columns >= STRIP_W / columns) {
				columns++;
			}
			int cellW = STRIP_W / columns;
			int i = 0;
			for (int value : choices.keySet()) {
				// Cells fill across first, 12 pixels per line from y + 23; each array holds x, y,
				// width, height and the choice value.
				cells.add(new int[]{x() + cellW * (i % columns) + 1, y() + 23 + i / columns * 12, cellW - 1, 11, value});
				i++;
			}
			return cells;
		}

		void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			if (row == null) {
				return;
			}
			int x = x();
			int y = y();
			ItemStack stack = stack();
			switch (row.control()) {
				case SLIDER -> {
					// The pointer drives the knob while dragging, then the released position until
					// the server catches up, then the stack's own value.
					double position = dragging ? pointerPosition(mouseX) : dropped >= 0 ? dropped : safePosition();
					// The knob tracks the pointer directly while dragging and eases toward the
					// value otherwise.
					int knobX = (int) ((STRIP_W - 14) * (dragging ? position : knob.follow((float) position)));
					boolean lit = dragging || Paint.inside(mouseX, mouseY, x + 3, y + 3, STRIP_W - 6, 12);
					Paint.fill(g, x + 4, y + 8, STRIP_W - 8, 2, 0xFF222222);
					Paint.fill(g, x + 1, y + 2, 3, 14, 0xFF770000);
					Paint.fill(g, x + STRIP_W - 4, y + 2, 3, 14, 0xFF770000);
					Paint.box(g, x + 4 + knobX, y + 3, 6, 12, 0xFF000000, lit ? 0xFF00FF00 : 0xFFFF0000);
					// While dragging, the label previews the value under the pointer rather than
					// the stored one.
					String text = dragging ? ToolFields.previewAt(row, position) : ToolFields.text(row, stack);
					int textW = font.width(text);
					Paint.fill(g, x + STRIP_W / 2 - textW / 2, y, textW, 8, 0x88000000);
					Paint.centred(g, text, x + STRIP_W / 2, y + 1, 0xFFFFFF, false);
				}
				case CHOICE -> {
					boolean lit = Paint.inside(mouseX, mouseY, x + 1, y + 1, STRIP_W - 2, 16);
					Paint.box(g, x + 1, y + 1, STRIP_W - 2, 16, 0xFF000000, lit ? LIT_EDGE : IDLE_EDGE);
					Paint.centred(g, ToolFields.text(row, stack), x + STRIP_W / 2, y + 5, 0xFFFFFF, false);
					float shown = lastOpen + (open - lastOpen) * partialTick;
					if (shown > 0) {
						// The backdrop grows with the blended open amount, up to 103 - 2 pixels.
						Paint.fill(g, x, y + 20, STRIP_W, Math.round(shown * OPEN_EXTRA) - 2, 0xFF000000);
					}
					Map<Integer, String> names = ToolFields.choices(row);
					for (int[] cell : choiceCells()) {
						boolean over = Paint.inside(mouseX, mouseY, cell[0], cell[1], cell[2], cell[3]);
						Paint.box(g, cell[0], cell[1], cell[2], cell[3], 0xFF000000, over ? 0xFF00A000 : 0xFFA00000);
						Paint.centred(g, names.get(cell[4]), cell[0] + cell[2] / 2, cell[1] + cell[3] / 2 - font.lineHeight / 2 + 1, 0xFFFFFF, false);
					}
				}
				case SWITCH -> {
					boolean over = Paint.inside(mouseX, mouseY, x + 1, y + 1, STRIP_W - 2, 16);
					Paint.box(g, x + 1, y + 1, STRIP_W - 2, 16, 0xFF000000, over ? 0xFF00A000 : 0xFFA00000);
					Paint.centred(g, ToolFields.text(row, stack), x + STRIP_W / 2, y + 5, 0xFFFFFF, false);
				}
			}
		}

		void press(double mouseX, double mouseY) {
			if (row == null) {
				return;
			}
			int x = x();
			int y = y();
			switch (row.control()) {
				case SLIDER -> {
					// A drag starts only when the press lands on the track.
					dragging = Paint.inside(mouseX, mouseY, x + 3, y + 3, STRIP_W - 6, 12);
					if (dragging) {
						click(1.0f);
					}
				}
				case CHOICE -> {
					// Cells are checked before the header, so choosing a value sends it while the
					// list stays open.
					for (int[] cell : choiceCells()) {
						if (Paint.inside(mouseX, mouseY, cell[0], cell[1], cell[2], cell[3])) {
							send(ToolActionPayload.Action.SET_FIELD, row.key(), cell[4]);
							click(1.0f);
							return;
						}
					}
					if (Paint.inside(mouseX, mouseY, x, y, STRIP_W, 18)) {
						listOpen = !listOpen;
						click(1.0f);
					}
				}
				case SWITCH -> {
					if (!Paint.inside(mouseX, mouseY, x + 1, y + 1, STRIP_W - 2, 16)) {
						return;
					}
					if (row.opensFilter()) {
						send(ToolActionPayload.Action.OPEN_JUNK_FILTER, "", 0);
					} else if (row.enchantment() != null) {
						send(ToolActionPayload.Action.TOGGLE_ENCHANT, row.key(), 0);
					} else {
						// Any nonzero value switches to 0, and 0 switches to 1.
						send(ToolActionPayload.Action.SET_FIELD, row.key(), ToolFields.value(row, stack()) == 0 ? 1 : 0);
					}
					click(1.0f);
				}
			}
		}

		void release(double mouseX) {
			if (!dragging || row == null) {
				return;
			}
			dragging = false;
			/* The dropped position is shown until the server's value catches up or time runs out. */
			dropped = pointerPosition(mouseX);
			// Holds the dropped position for at most 20 ticks; tick clears it earlier once the
			// slot matches.
			dropTicks = 20;
			knob.snap((float) dropped);
			// Sends the value derived from the dropped position, not a value read back from the
			// stack.
			send(ToolActionPayload.Action.SET_FIELD, row.key(), ToolFields.valueAt(row, dropped));
			click(0.9f);
		}
	}
}

/*
 * Maps inventory slot numbers to screen squares and acts on them. On every init, the layout is
 * rebuilt into cells, because positions depend on the screen size. Painting and tooltips read each
 * slot's stack from the local player on every frame, so the grid follows inventory changes while
 * the screen is open. Clicks find their cell with cellAt and then work on that slot number: a left
 * click hands it to ConfigureToolScreen, and a right click sends it to the server in a
 * NEXT_PROFILE action.
 */
package net.calvolor.draconicnext.common.tools.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.UiScreen;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ToolActionPayload;
import net.calvolor.draconicnext.common.tools.ToolData;

/**
 * The entry to item configuration: the player's inventory laid out as slots, worn armor and the off
 * hand included. Configurable items light up; a left click opens {@link ConfigureToolScreen} on that
 * slot, a right click moves the item to its next profile. A button leads on to the HUD layout editor.
 */
public final class ToolConfigScreen extends UiScreen {
	private static final int CELL = 18;
	/**
	 * One armor column, a 6-pixel gap and nine grid columns, with 8 pixels of margin on each side:
	 * 8 + 18 + 6 + 162 + 8 = 202.
	 */
	private static final int PANEL_W = 9 * CELL + CELL + 6 + 16;
	private static final int PANEL_H = 124;
	private static final int LIT_EDGE = 0xFF009999;
	private static final int IDLE_EDGE = 0xFF220033;
	private static final int EDGE = 0xFF004444;

	/** Armor slots from the head down, as the inventory numbers them. */
	private static final int[] ARMOR = { 39, 38, 37, 36 };

	/** One inventory slot on screen. */
	private record Cell(int slot, int x, int y) {
	}

	/**
	 * Rebuilt on each init and searched in order by cellAt; the armor column and the grid do not
	 * overlap, so the order never decides a hit.
	 */
	private final List<Cell> cells = new ArrayList<>();

	public ToolConfigScreen() {
		super(Component.translatable("gui.draconicnext.tool_config"));
	}

	/** Whether the stack can be opened in {@link ConfigureToolScreen}. */
	public static boolean configurable(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof ConfigurableItem;
	}

	private int left() {
		return this.width / 2 - PANEL_W / 2;
	}

	private int top() {
		return this.height / 2 - PANEL_H / 2;
	}

	@Override
	protected void init() {
		int left = left();
		int top = top();
		// init runs again when the window resizes, and without the clear every slot would be
		// listed twice at its old and new positions.
		cells.clear();
		// Worn armor down the left, the off hand beneath it.
		for (int i = 0; i < ARMOR.length; i++) {
			cells.add(new Cell(ARMOR[i], left + 8, top + 20 + i * CELL));
		}
		// The off hand sits 4 pixels below the four armor squares, at top + 24 + 4 × 18 = top +
		// 96.
		cells.add(new Cell(Inventory.SLOT_OFFHAND, left + 8, top + 24 + ARMOR.length * CELL));
		// The main inventory in three rows, the hotbar set apart below it.
		int gridX = left + 8 + CELL + 6;
		for (int slot = 9; slot < Inventory.INVENTORY_SIZE; slot++) {
			int index = slot - 9;
			// Column is index % 9 and row is index / 9; slot 20, for example, has index 11 and
			// lands in column 2, row 1.
			cells.add(new Cell(slot, gridX + (index % 9) * CELL, top + 20 + (index / 9) * CELL));
		}
		for (int slot = 0; slot < Inventory.SELECTION_SIZE; slot++) {
			// The hotbar row starts at top + 20 + 54 + 4, leaving a 4-pixel gap under the third
			// grid row.
			cells.add(new Cell(slot, gridX + slot * CELL, top + 20 + 3 * CELL + 4));
		}

		addRenderableWidget(Button.vanilla(left + PANEL_W - 8 - 60, top + PANEL_H - 24, 60, 16,
				Fmt.tr("gui.draconicnext.tool_config.hud"))
				.tooltip(Component.translatable("gui.draconicnext.tool_config.hud.info"))
				.onPress(() -> minecraft.gui.setScreen(new HudConfigScreen(this))));
	}

	private static ItemStack stackIn(int slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		// With no player the slot reads as empty, which makes every cell unconfigurable.
		return player == null ? ItemStack.EMPTY : player.getInventory().getItem(slot);
	}

	private Cell cellAt(double mouseX, double mouseY) {
		for (Cell cell : cells) {
			if (Paint.inside(mouseX, mouseY, cell.x(), cell.y(), CELL, CELL)) {
				return cell;
			}
		}
		return null;
	}

	@Override
	protected void refresh() {
		// Without a player there is no inventory to show or act on.
		if (minecraft.player == null) {
			onClose();
		}
	}

	@Override
	protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int left = left();
		int top = top();
		Paint.fill(g, left, top, PANEL_W, PANEL_H, 0xAF000000);
		Paint.edge(g, left - 2, top - 2, PANEL_W + 4, PANEL_H + 4, 2, EDGE);
		Paint.centred(g, title.getString(), left + PANEL_W / 2, top + 6, 0x00FFFF, true);

		boolean any = false;
		for (Cell cell : cells) {
			ItemStack stack = stackIn(cell.slot());
			boolean usable = configurable(stack);
			// If no slot holds a configurable item, the hint below turns into the red "none"
			// message.
			any |= usable;
			boolean lit = usable && Paint.inside(mouseX, mouseY, cell.x(), cell.y(), CELL, CELL);
			// The highlight only appears on a configurable item under the pointer; empty and
			// unusable cells keep the idle edge.
			Paint.box(g, cell.x(), cell.y(), CELL, CELL, usable ? 0xFF000000 : 0xFF1A1A1A, lit ? LIT_EDGE : usable ? EDGE : IDLE_EDGE);
			Paint.item(g, stack, cell.x() + 1, cell.y() + 1);
			if (!stack.isEmpty() && !usable) {
				// Anything that cannot be configured is dimmed.
				Paint.fill(g, cell.x() + 1, cell.y() + 1, CELL - 2, CELL - 2, 0xB0000000);
			}
		}

		int textY = top + PANEL_H - 20;
		Paint.text(g, Fmt.tr(any ? "gui.draconicnext.tool_config.select" : "gui.draconicnext.tool_config.none"),
				left + 8 + CELL + 6, textY, any ? 0xAAAAAA : 0xFF5555, false);
	}

	@Override
	protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Cell cell = cellAt(mouseX, mouseY);
		if (cell == null) {
			return;
		}
		ItemStack stack = stackIn(cell.slot());
		if (!configurable(stack)) {
			return;
		}
		ToolData.Config config = ConfigurableItem.config(stack);
		List<Component> lines = new ArrayList<>();
		lines.add(stack.getHoverName());
		// Names the profile that is selected now.
		lines.add(Component.translatable("gui.draconicnext.tool_config.profile", config.name(config.selected()))
				.withStyle(ChatFormatting.DARK_PURPLE));
		lines.add(Component.translatable("gui.draconicnext.tool_config.configure").withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("gui.draconicnext.tool_config.next_profile").withStyle(ChatFormatting.GRAY));
		g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Widgets go first, so a click on the HUD button never reaches the cell lookup.
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}
		Cell cell = cellAt(event.x(), event.y());
		// Empty and unconfigurable cells take neither mouse button.
		if (cell == null || !configurable(stackIn(cell.slot()))) {
			return false;
		}
		if (event.button() == 0) {
			click(1.0f);
			// Only the slot number travels on, and the new screen gets this one as its parent.
			minecraft.gui.setScreen(new ConfigureToolScreen(this, cell.slot()));
			return true;
		}
		if (event.button() == 1) {
			click(0.9f);
			// The client's stack is not edited here; only the slot number goes with the action,
			// with an empty string and 0 as the other arguments.
			DraconicNext.platform().sendToServer(new ToolActionPayload(ToolActionPayload.Action.NEXT_PROFILE, cell.slot(), "", 0));
			return true;
		}
		return false;
	}

	private void click(float pitch) {
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (super.keyPressed(event)) {
			return true;
		}
		// The inventory key or the key that opened it closes the screen again.
		if (minecraft.options.keyInventory.matches(event) || ToolsClient.TOOL_CONFIG.matches(event)) {
			onClose();
			return true;
		}
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}

/*
 * Client screen for the disenchanter: one extract button opens a scrolling overlay that lists the
 * tool's enchantments, and clicking a row sends that enchantment's registry id to the server as a
 * button press. The button works only while ready() holds, and refresh() disables it and closes
 * any open list once that stops being true. The choices field holds the open overlay:
 * toggleChoices opens or closes it, and the overlay's closed() clears the field so the next press
 * can reopen it. openSelector and selectOption drive the same path without mouse clicks.
 */
package net.calvolor.draconicnext.common.client.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.calvolor.draconicnext.common.block.DisenchanterBlockEntity;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Overlay;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.ScrollTrack;
import net.calvolor.draconicnext.common.client.ui.Scroller;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/** Disenchanter panel: one button -> enchantment list -> extracted book to the output. */
public final class DisenchanterScreen extends MachineScreen {

	private static final Sheet ART = Sheet.gui("diss_enchanter");
	private static final int ROW = 12;
	/** Tallest the list grows before it scrolls. */
	private static final int MAX_LIST = ROW * 5 + 10;
	/**
	 * Width in pixels of the scroll track on the overlay's right edge.
	 */
	private static final int TRACK = 10;

	private Button extract;
	private Choices choices;

	public DisenchanterScreen(MachineMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 175, 212);
	}

	@Override
	protected void init() {
		super.init();
		// Forgetting any earlier list here makes the next press open a new one rather than try to
		// close the old one.
		choices = null;
		// Slot 0 is the tool, slot 1 the book and slot 2 the output.
		extract = addRenderableWidget(Button.vanilla(leftPos + imageWidth / 2 - 30, topPos + 42, 60, 15, Fmt.tr("gui.de.button.extract")).onPress(this::toggleChoices));
	}

	/** Book in, result slot free, tool enchanted: the only time the button does anything. */
	private boolean ready() {
		ItemStack tool = menu.getSlot(0).getItem();
		return !tool.isEmpty() && tool.isEnchanted() && menu.getSlot(1).getItem().is(Items.BOOK) && menu.getSlot(2).getItem().isEmpty();
	}

	/**
	 * A second press closes the list. Opening also needs ready(), so a press while not ready does
	 * nothing.
	 */
	private void toggleChoices() {
		if (choices != null) {
			choices.close();
		} else if (ready()) {
			choices = overlays.open(new Choices());
		}
	}

	/** Opens the list if it isn't open. */
	public void openSelector() {
		if (choices == null) {
			toggleChoices();
		}
	}

	/** Picks an enchantment row by index, 0-based over the whole list. */
	public void selectOption(int index) {
		if (choices != null) {
			choices.pick(index);
		}
	}

	@Override
	protected void refresh() {
		// This is checked again on every refresh, so taking out the book or filling the output
		// closes an open list.
		extract.disabled = !ready();
		if (extract.disabled && choices != null) {
			choices.close();
		}
	}

	@Override
	protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		ART.draw(g, leftPos, topPos, 0, 0, imageWidth, imageHeight);
		Paint.centred(g, Fmt.tr("gui.de.dissEnchanter.name"), leftPos + imageWidth / 2, topPos + 5, Fmt.TITLE, true);
	}

	/** The scrolling enchantment list popped below the button; clicking a row extracts that one. */
	private final class Choices extends Overlay {
		/**
		 * A cost of -1 marks an enchantment that can't be extracted. The width is the row's box
		 * width, which is the name plus 19 pixels.
		 */
		private record Entry(Holder<Enchantment> enchantment, String name, int cost, int width) {}

		private final List<Entry> entries = new ArrayList<>();
		private final Scroller scroller;
		private final ScrollTrack track;
		private final int labelWidth;

		Choices() {
			super(0, 0, 0, 0);
			dismissOnOutsideClick = false;
			int widest = 0;
			// Rows follow the order of the tool's enchantment map, and pick and selectOption index
			// into this same order.
			for (var entry : menu.getSlot(0).getItem().getEnchantments().entrySet()) {
				Holder<Enchantment> enchantment = entry.getKey();
				int level = entry.getIntValue();
				String name = Enchantment.getFullname(enchantment, level).getString();
				int cost = DisenchanterBlockEntity.extractable(enchantment) ? DisenchanterBlockEntity.cost(enchantment, level, menu.disenchanterCostMultiplier()) : -1;
				entries.add(new Entry(enchantment, name, cost, font.width(name) + 19));
				// The cost column adds 44 pixels for the bound label and 20 for a number. For
				// example, a 60 pixel name with a cost gives 84, so the overlay is 96 wide.
				widest = Math.max(widest, font.width(name) + 4 + (cost < 0 ? 44 : 20));
			}
			labelWidth = widest;
			width = labelWidth + 12;
			// Each row takes 12 pixels plus a 2 pixel border, capped at 70. Three enchantments
			// give 38, and six would give 74, which is capped to 70 and scrolls.
			height = Math.min(MAX_LIST, 2 + entries.size() * ROW);
			x = leftPos + imageWidth / 2 - width / 2;
			y = topPos + 142;
			scroller = new Scroller(height - 2).content(entries.size() * ROW, ROW * 3);
			track = new ScrollTrack(x + width - 1 - TRACK, y + 1, TRACK, height - 2, scroller);
			track.keepTrack = true;
		}

		void pick(int index) {
			// Out-of-range indexes and bound rows are ignored, and the registry lookup needs a
			// loaded level.
			if (index >= 0 && index < entries.size() && entries.get(index).cost() >= 0 && minecraft.level != null) {
				// Sent as the enchantment's registry id.
				sendButton(minecraft.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getId(entries.get(index).enchantment().value()));
			}
		}

		private int rowTop(int index) {
			// Row i starts one pixel below the border and moves up by the scroll offset.
			return y + 1 + index * ROW - scroller.offset();
		}

		@Override
		protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			Paint.box(g, x, y, width, height, 0xFF707070, 0xFF000000);
			boolean inList = Paint.inside(mouseX, mouseY, x + 1, y + 1, width - 2, height - 2);
			// Clips rows that are scrolled past the box's inner area.
			g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
			for (int i = 0; i < entries.size(); i++) {
				Entry entry = entries.get(i);
				int top = rowTop(i);
				// Hover also needs the pointer inside the list, so a row scrolled under the border
				// doesn't light up.
				boolean hovered = inList && Paint.inside(mouseX, mouseY, x + 1, top, entry.width(), ROW);
				Paint.box(g, x + 1, top, entry.width(), ROW, 0xFF707070, 0xFF707070);
				Paint.text(g, entry.name(), x + 3, top + 2, hovered ? 0xFFFFA0 : 0xE0E0E0, true);
				// Affordable costs green, a shortfall red; enchantments that can't be
				// extracted read as bound.
				String cost = entry.cost() < 0 ? ChatFormatting.DARK_PURPLE + Fmt.tr("gui.draconicnext.disenchanter.bound")
						: (minecraft.player != null && minecraft.player.experienceLevel >= entry.cost() ? ChatFormatting.GREEN : ChatFormatting.RED) + Integer.toString(entry.cost());
				Paint.right(g, cost, x + 1 + labelWidth - 5, top + 2, 0xFFFFFF, true);
			}
			g.disableScissor();
			track.extractRenderState(g, mouseX, mouseY, partialTick);
		}

		@Override
		protected boolean click(MouseButtonEvent event, boolean doubleClick) {
			if (track.mouseClicked(event, doubleClick)) {
				return true;
			}
			// This reverses rowTop. With offset 0, a click 30 pixels below y gives floor(29 / 12)
			// = row 2. A click on the top border gives -1, which pick rejects.
			int index = (int) Math.floor((event.y() - y - 1 + scroller.offset()) / ROW);
			// Clicks to the right of the label column fall in the track area and never pick.
			if (event.x() < x + 1 + labelWidth) {
				pick(index);
			}
			// The click is consumed even when no row was picked.
			return true;
		}

		@Override
		public boolean drag(MouseButtonEvent event, double dx, double dy) {
			return track.mouseDragged(event, dx, dy);
		}

		@Override
		public boolean release(MouseButtonEvent event) {
			track.onRelease(event);
			// The release goes to the track but is reported as unhandled.
			return false;
		}

		@Override
		public boolean scroll(double mouseX, double mouseY, double notches) {
			// The wheel scrolls only over the overlay, and the scroller is told whether shift is
			// held.
			return covers(mouseX, mouseY) && scroller.wheel(notches, minecraft.hasShiftDown());
		}

		@Override
		protected void closed() {
			// The field is cleared only while it still points at this overlay, so an older list
			// closing late can't drop a newer one.
			if (choices == this) {
				choices = null;
			}
		}
	}
}

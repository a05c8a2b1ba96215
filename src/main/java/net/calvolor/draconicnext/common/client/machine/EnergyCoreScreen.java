package net.calvolor.draconicnext.common.client.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.ColourPicker;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Skins;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/** The Energy Storage Core's controller panel: tier, build guide, colour and the stored readout. */
public final class EnergyCoreScreen extends MachineScreen {

	/** Which build layer the guide shows; -1 shows them all. */
	public static int layer = -1;
	private static final int MAX_LAYER = 7;

	/**
	 * Button ids sent to the menu. The colour uses 5 and values with bit 24 set, so it can't
	 * collide with these.
	 */
	private static final int TOGGLE = 0;
	private static final int TIER_DOWN = 1;
	private static final int TIER_UP = 2;
	private static final int ASSEMBLE = 3;
	private static final int GUIDE = 4;

	private static final int GOLD = 0xFFAA00;
	private static final int MUTED = 0x555555;

	private final Eased gauge = Eased.bar();
	private Button activate;
	private Button tierUp;
	private Button tierDown;
	private Button guide;
	private Button assemble;
	private Button layerDown;
	private Button layerUp;

	/** The picked colour and the last one sent; -2 when there is none. */
	private int pendingColour = -2, sentColour = -2;
	/** Ticks until the core is full or empty at the current transfer rate. */
	private long etaTicks;

	private static final int DEFAULT_SWATCH = 0x732BFF;
	private static final long TICKS_PER_DAY = 20L * 60 * 60 * 24;

	public EnergyCoreScreen(MachineMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 180, 210);
	}

	private int flags() {
		return menu.coreFlags();
	}

	private boolean online() {
		return menu.active();
	}

	private boolean stabilizersValid() {
		// coreFlags bits: 1 stabilizers valid, 2 structure valid, 4 guide on, 8 forming.
		return (flags() & 1) != 0;
	}

	private boolean structureValid() {
		return (flags() & 2) != 0;
	}

	private boolean guideOn() {
		return (flags() & 4) != 0;
	}

	private boolean forming() {
		return (flags() & 8) != 0;
	}

	private int tier() {
		// The tier travels in the menu's progress value.
		return menu.progress();
	}

	/** This tier's stabilizer rule, derived on the client from the tier. */
	private EnergyCoreController.StabilizerRule rule() {
		// Clamped to 1..8 so an unsynced tier of 0 still yields a rule.
		return DraconicNext.core().createEnergyCore(Math.clamp(tier(), 1, 8), false).stabilizerRule();
	}

	@Override
	protected void init() {
		super.init();
		int x = leftPos;
		int y = topPos;
		// Guide, tier and activate buttons stacked in a grid.
		guide = addRenderableWidget(Button.vanilla(x + 9, y + 73 + 10, 162, 12, "").onPress(() -> sendButton(GUIDE))
				.label(() -> Fmt.tr("button.de.buildGuide.txt") + " " + Fmt.tr(guideOn() ? "gui.de.active.txt" : "gui.de.inactive.txt")));
		tierDown = addRenderableWidget(Button.vanilla(x + 9, y + 96, 80, 12, Fmt.tr("button.de.tierDown.txt")).onPress(() -> sendButton(TIER_DOWN)));
		tierUp = addRenderableWidget(Button.vanilla(x + 91, y + 96, 80, 12, Fmt.tr("button.de.tierUp.txt")).onPress(() -> sendButton(TIER_UP)));
		activate = addRenderableWidget(Button.vanilla(x + 9, y + 109, 162, 12, "").onPress(() -> sendButton(TOGGLE))
				.label(() -> Fmt.tr(online() || forming() ? "button.de.deactivate.txt" : "button.de.activate.txt")));
		// The same grid slot as activate; refresh shows one or the other.
		assemble = addRenderableWidget(Button.vanilla(x + 9, y + 109, 162, 12, Fmt.tr("button.de.assembleCore.txt")).onPress(() -> sendButton(ASSEMBLE)));
		// -1 shows every layer; the range is -1 to MAX_LAYER.
		layerDown = addRenderableWidget(Button.vanilla(x + 5, y - 13, 70, 12, "Layer-").onPress(() -> layer = Math.clamp(layer - 1, -1, MAX_LAYER)));
		layerUp = addRenderableWidget(Button.vanilla(x + 105, y - 13, 70, 12, "Layer+").onPress(() -> layer = Math.clamp(layer + 1, -1, MAX_LAYER)));
		// The swatch carries the live colour, pending preview included.
		var swatch = new Skins.Solid(0xFF000000, 0xFF555555, 0xFF777777) {
			@Override
			public int fill(Button button, boolean hovered) {
				return 0xFF000000 | shownColour();
			}
		};
		addRenderableWidget(new Button(x + imageWidth - 19, y + 4, 14, 10, swatch, "")
				.onPress(() -> overlays.openOnly(new ColourPicker(leftPos + (imageWidth - ColourPicker.WIDTH) / 2, topPos + 14, menu.coreColour(), DEFAULT_SWATCH, true, colour -> pendingColour = colour))));
		hints.add(Hint.text(x + imageWidth - 19, y + 4, 14, 10, Fmt.tr("gui.draconicnext.energy_core.colour")));
		// The exact capacity on hovering the capacity line.
		hints.add(Hint.strings(x + 40, y + 27, imageWidth - 80, 8, () -> List.of(ChatFormatting.GRAY + "[" + Fmt.grouped(menu.capacity()) + " RF]")).delay(0).when(this::online));
		// The exact stored amount on hovering the charge line.
		hints.add(Hint.strings(x + 40, y + 48, imageWidth - 80, 8, () -> List.of(ChatFormatting.GRAY + "[" + Fmt.grouped(menu.energy()) + " RF]")).delay(0).when(this::online));
		// The gauge's exact figures on hover.
		hints.add(new Hint(x + 5, y + 92, 170, 14, () -> Chrome.gaugeText(menu.energy(), menu.capacity())).delay(0).when(this::online));
		hints.add(Hint.strings(x + 40, y + 80, imageWidth - 80, 8, this::etaLines).delay(0).when(() -> online() && menu.transferRate() != 0));
		refresh();
	}

	/** The pending colour while one is picked, the synced one otherwise. */
	private int shownColour() {
		// -2 means nothing picked; any other negative value falls back to the default swatch.
		int colour = pendingColour != -2 ? pendingColour : menu.coreColour();
		return colour < 0 ? DEFAULT_SWATCH : colour;
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Sent at most every third tick while the colour changes.
		if (pendingColour != -2 && pendingColour != sentColour && ticks % 3 == 0) {
			sendColour();
		}
	}

	@Override
	public void removed() {
		// Flushes the last pick, which the 3-tick throttle may not have sent yet.
		if (pendingColour != -2 && pendingColour != sentColour) {
			sendColour();
		}
		super.removed();
	}

	private void sendColour() {
		sentColour = pendingColour;
		// A negative pick sends 5, resetting the colour. Otherwise bit 24 is set and the low 24
		// bits carry the RGB: 0x732BFF is sent as 0x01732BFF.
		sendButton(pendingColour < 0 ? 5 : 0x01000000 | pendingColour & 0xFFFFFF);
	}

	@Override
	protected void refresh() {
		boolean idle = !online() && !forming();
		// While online the tier buttons are hidden, so their disabled state is left as it was.
		if (!online()) {
			tierUp.disabled = tier() >= 8;
			tierDown.disabled = tier() <= 1;
		}
		// Guide and tier buttons only while the core is off and not forming.
		tierUp.visible = tierDown.visible = guide.visible = idle;
		assemble.visible = !structureValid() && !forming();
		activate.visible = structureValid() || forming();
		layerUp.visible = layerDown.visible = guideOn();
		long rate = menu.transferRate();
		// Charging counts the room left; discharging counts what is stored. With capacity 1000,
		// energy 400 and rate 20 this is 600/20 = 30 ticks; at rate -20 it is |400/-20| = 20
		// ticks.
		long room = rate > 0 ? menu.capacity() - menu.energy() : menu.energy();
		// A zero rate gives 0 instead of dividing by zero; the ETA hint and line are hidden then.
		etaTicks = rate == 0 ? 0 : Math.abs(room / rate);
	}

	private long years() {
		// Years are counted as 365 days, with no leap days.
		return etaTicks / (TICKS_PER_DAY * 365);
	}

	private long days() {
		// The days left over within the current year.
		return etaTicks / TICKS_PER_DAY % 365;
	}

	private String eta() {
		// Past a year only years and days are shown; below that, days and the clock.
		if (years() > 0) {
			return years(years()) + ", " + days() + " Days";
		}
		return (days() > 0 ? days() + " Days, " : "") + Fmt.clock(etaTicks);
	}

	/** The ETA hint, one unit per line. */
	private List<String> etaLines() {
		List<String> lines = new ArrayList<>();
		lines.add(ChatFormatting.AQUA + "ETA");
		if (years() > 0) {
			lines.add(ChatFormatting.GOLD + years(years()));
		}
		// This checks total ticks, not days(), so exactly one year shows a "0 Days" line.
		if (etaTicks >= TICKS_PER_DAY) {
			lines.add(ChatFormatting.GOLD.toString() + days() + " Days");
		}
		lines.add(ChatFormatting.GOLD + Fmt.clock(etaTicks));
		return lines;
	}

	private static final String[] YEAR_SCALES = {"", " Thousand", " Million", " Billion", " Trillion", " Quadrillion", " Quintillion"};

	/** Figures below a thousand read as-is; larger ones are scaled by thousands with two decimals. */
	public static String years(long years) {
		int scale = 0;
		double value = years;
		// Divides by 1000 until below 1000, stopping at Quintillion: 1,234,567 gives about 1.23
		// Million.
		while (value >= 1000 && scale < YEAR_SCALES.length - 1) {
			value /= 1000;
			scale++;
		}
		// Below a thousand the exact whole count is printed, not the scaled double.
		return (scale == 0 ? Long.toString(years) : Fmt.decimal(value, 2)) + YEAR_SCALES[scale] + " Years";
	}

	private String firstFault() {
		// invalidPos is a packed BlockPos long.
		BlockPos pos = BlockPos.of(menu.invalidPos());
		String expected = BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(menu.expectedBlock())).toString();
		return "Error At: x:" + pos.getX() + ", y:" + pos.getY() + ", z:" + pos.getZ() + " Expected: " + expected;
	}

	@Override
	protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int x = leftPos;
		int y = topPos;
		int centre = x + imageWidth / 2;
		Chrome.panel(g, x, y, imageWidth, imageHeight);
		Chrome.inventoryCentred(g, centre, y + 125);
		Paint.centred(g, Fmt.tr("gui.de.energyStorageCore.name", String.valueOf(tier())), centre, y + 5, Fmt.TITLE, true);
		if (online()) {
			onlineReadout(g, centre, y);
		} else {
			offlineReadout(g, centre, y);
		}
	}

	private void onlineReadout(GuiGraphicsExtractor g, int centre, int y) {
		Paint.centred(g, Fmt.tr("gui.de.capacity.txt"), centre, y + 16, GOLD, true);
		// Tier 8 reads as almost infinite rather than a figure.
		Paint.centred(g, tier() == 8 ? Fmt.tr("gui.de.almostInfinite.txt") : Fmt.compact(menu.capacity()), centre, y + 27, MUTED, false);
		// A capacity of zero shows 0% instead of dividing by zero.
		double share = menu.capacity() <= 0 ? 0 : (double) menu.energy() / menu.capacity();
		Paint.centred(g, Fmt.tr("info.bc.charge.txt"), centre, y + 38, GOLD, true);
		Paint.centred(g, Fmt.compact(menu.energy()) + "RF [" + Fmt.decimal(share * 100, 3) + "%]", centre, y + 49, MUTED, false);
		// The label key names the transfer direction.
		long rate = menu.transferRate();
		String direction = rate > 0 ? ".charge" : rate < 0 ? ".discharge" : "";
		Paint.centred(g, Fmt.tr("gui.de.transfer" + direction + ".txt"), centre, y + 59, GOLD, true);
		String sign = rate > 0 ? "+" : rate < 0 ? "-" : "";
		int colour = rate > 0 ? 0x00FF00 : rate < 0 ? 0xFF0000 : 0x222222;
		Paint.centred(g, sign + Fmt.compact(Math.abs(rate)) + " RF/t", centre, y + 70, colour, rate > 0);
		if (rate != 0) {
			Paint.centred(g, eta(), centre, y + 80, MUTED, false);
		}
	}

	/** Offline: stabilizer and structure validity, the stabilizer rule, the first fault and any forming state. */
	private void offlineReadout(GuiGraphicsExtractor g, int centre, int y) {
		boolean stabilizers = stabilizersValid();
		boolean structure = structureValid();
		Paint.centred(g, Fmt.tr("gui.de.stabilizers.txt") + ": " + Fmt.tr(stabilizers ? "gui.de.valid.txt" : "gui.de.invalid.txt"), centre, y + 18, stabilizers ? 0x00FF00 : 0xFF0000, stabilizers);
		// The stabilizer count and distances this tier's rule asks for.
		EnergyCoreController.StabilizerRule rule = rule();
		Paint.centred(g, Fmt.tr(rule.large() ? "gui.draconicnext.energy_core.large_stabilizers" : "gui.draconicnext.energy_core.stabilizers",
				String.valueOf(rule.count()), String.valueOf(rule.minDistance()), String.valueOf(rule.maxDistance())), centre, y + 28, 0x777777, false);
		// Large stabilizers take an extra hint line, shifting the rest down.
		int shift = rule.large() ? 9 : 0;
		if (rule.large()) {
			Paint.centred(g, Fmt.tr("gui.draconicnext.energy_core.large_stabilizers.hint"), centre, y + 37, 0x777777, false);
		}
		Paint.centred(g, Fmt.tr("gui.de.core.txt") + ": " + Fmt.tr(structure ? "gui.de.valid.txt" : "gui.de.invalid.txt"), centre, y + 36 + shift, structure ? 0x00FF00 : 0xFF0000, structure);
		if (!structure) {
			Paint.paragraph(g, Component.literal(firstFault()), centre, y + 46 + shift, imageWidth, 0xFF0000, false, true);
		}
		if (forming()) {
			Paint.centred(g, Fmt.tr("gui.draconicnext.energy_core.forming"), centre, y + 66 + shift, 0x30E0FF, true);
		}
	}

	@Override
	protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// The gauge only while online.
		if (online()) {
			Chrome.gauge(g, leftPos + 5, topPos + 92, 170, true, gauge.follow(Chrome.fraction(menu.energy(), menu.capacity())));
		}
		// The guide's current layer between the layer buttons.
		if (guideOn()) {
			// A layer of -1 reads as "All".
			Paint.centred(g, layer < 0 ? "All" : String.valueOf(layer), leftPos + imageWidth / 2, topPos - 10, 0xFFFFFF, true);
		}
	}
}

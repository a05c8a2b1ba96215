/*
 * Runs the detector screen on both sides of the connection. open builds the server menu around a
 * live block entity and a ContainerData that reads it on every sync, splitting energy, capacity,
 * scan cost and block position into 16-bit pieces. The client constructor starts from a blank
 * SimpleContainerData that sync fills, and the getters put the pieces back together. Button clicks
 * and name lists from the client must pass allowed before they reach the block entity's adjust or
 * configure. Both sides add the same 36 player slots and 24 data slots, so their indices match.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.machines.MachineRules.DetectorAdjustment;

/** Keeps a detector GUI tied to one live block and the player who opened it. */
public final class DetectorMenu extends AbstractContainerMenu {
	/**
	 * Button ids: 0 to 15 are adjustment pairs, 16 flips pulse mode, 17 to 21 flip filter flags 0
	 * to 4, and 22 clears the name list.
	 */
	public static final int TOGGLE_PULSE_MODE = 16, TOGGLE_FILTER = 17, CLEAR_NAMES = 22;
	/**
	 * Data layout: 0-3 energy, 4-7 capacity, 8-11 config values, 12 flag bits, 13 output, 14-17
	 * scan cost, and 18-23 the low and high halves of x, y and z.
	 */
	private static final int DATA_COUNT = 24;
	private final ContainerData data;
	/**
	 * Null in the client menu, so stillValid passes there and allowed always fails.
	 */
	private final EntityDetectorBlockEntity machine;
	/**
	 * When true, every PlayerSlot reports itself inactive.
	 */
	public boolean slotsHidden;

	public DetectorMenu(final int id, final Inventory inventory) { this(id, inventory, null, new SimpleContainerData(DATA_COUNT)); }

	private DetectorMenu(final int id, final Inventory inventory, final EntityDetectorBlockEntity machine, final ContainerData data) {
		super(MachinesContent.get().detectorMenu.get(), id);
		this.machine = machine;
		this.data = data;
		checkContainerDataCount(data, DATA_COUNT);
		for (int i = 0; i < 9; i++) this.addSlot(new PlayerSlot(inventory, i, 10 + i * 18, 182));
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) this.addSlot(new PlayerSlot(inventory, col + row * 9 + 9, 10 + col * 18, 124 + row * 18));
		this.addDataSlots(data);
	}

	private final class PlayerSlot extends Slot {
		PlayerSlot(final Inventory inventory, final int slot, final int x, final int y) { super(inventory, slot, x, y); }

		@Override public boolean isActive() { return !DetectorMenu.this.slotsHidden; }
	}

	public long energy() { return longData(0); }
	public long capacity() { return longData(4); }
	public int scanInterval() { return data.get(8); }
	public int range() { return data.get(9); }
	public int threshold() { return data.get(10); }
	public int fullAt() { return data.get(11); }
	public boolean flag(final int bit) { return ((data.get(12) >> bit) & 1) != 0; }
	public boolean pulseMode() { return flag(0); }
	public boolean advanced() { return flag(6); }
	public int output() { return data.get(13); }
	public long scanCost() { return longData(14); }
	public BlockPos position() { return new BlockPos(intData(18), intData(20), intData(22)); }
	/**
	 * Rebuilds a long from four 16-bit pieces, lowest first; energy 70000 arrives as 4464 and 1,
	 * and 4464 | 1 << 16 gives 70000.
	 */
	private long longData(final int offset) { long value = 0; for (int i = 0; i < 4; i++) value |= ((long) data.get(offset + i) & 0xffffL) << i * 16; return value; }
	/**
	 * The low half is masked so that a sign-extended piece cannot fill the upper bits; x = -5
	 * arrives as 0xFFFB and 0xFFFF, and 0xFFFB | 0xFFFF << 16 gives -5.
	 */
	private int intData(final int offset) { return data.get(offset) & 0xffff | data.get(offset + 1) << 16; }

	private boolean allowed(final Player player) {
		// Only a server menu passes, and only for the player who has it open, may build, is in the
		// block's level and may interact at its position.
		return machine != null && player instanceof ServerPlayer && player.containerMenu == this && stillValid(player) &&
				player.mayBuild() && machine.getLevel() == player.level() && player.level().mayInteract(player, machine.getBlockPos());
	}

	@Override public boolean stillValid(final Player player) {
		// 64 is 8 squared, so the player must stay within 8 blocks of the block's centre.
		return machine == null || !machine.isRemoved() && player.distanceToSqr(Vec3.atCenterOf(machine.getBlockPos())) <= 64;
	}

	@Override public ItemStack quickMoveStack(final Player player, final int index) { return ItemStack.EMPTY; }

	@Override public boolean clickMenuButton(final Player player, final int button) {
		if (!allowed(player)) return false;
		if (button >= 0 && button < 16) {
			// Even buttons pass false and odd buttons pass true for the adjustment at button / 2;
			// button 5 adjusts the third DetectorAdjustment constant with true.
			machine.adjust(DetectorAdjustment.values()[button / 2], button % 2 == 1);
			return true;
		}
		if (button == TOGGLE_PULSE_MODE) {
			machine.adjust(DetectorAdjustment.TOGGLE_PULSE_MODE, false);
			return true;
		}
		if (button >= TOGGLE_FILTER && button < TOGGLE_FILTER + 5) {
			final int flag = button - TOGGLE_FILTER;
			// Flags 3 and 4, other and whitelist, are refused unless the detector is advanced.
			if (flag >= 3 && !machine.advanced()) return false;
			machine.configure(machine.settings().toggle(flag));
			return true;
		}
		if (button == CLEAR_NAMES && machine.advanced()) {
			machine.configure(machine.settings().withNames(List.of()));
			return true;
		}
		return false;
	}

	public void setNames(final ServerPlayer player, final List<String> names) {
		if (!allowed(player) || !machine.advanced()) return;
		// Names are trimmed before the empty, length and duplicate checks, so " Zombie" and
		// "Zombie " collapse to one entry; at most MAX_NAMES survive.
		final List<String> cleaned = names.stream().map(String::trim)
				.filter(name -> !name.isEmpty() && name.length() <= DetectorSettings.MAX_NAME_LENGTH)
				.distinct().limit(DetectorSettings.MAX_NAMES).toList();
		machine.configure(machine.settings().withNames(cleaned));
	}

	public static void open(final ServerPlayer player, final EntityDetectorBlockEntity detector) {
		player.openMenu(new MenuProvider() {
			@Override public Component getDisplayName() { return Component.translatable(detector.getBlockState().getBlock().getDescriptionId()); }
			@Override public AbstractContainerMenu createMenu(final int id, final Inventory inventory, final Player player) { return new DetectorMenu(id, inventory, detector, detectorData(detector)); }
		});
	}

	private static ContainerData detectorData(final EntityDetectorBlockEntity detector) {
		return new ContainerData() {
			// Reads the block entity on every call, so synced values follow it without the menu
			// storing copies.
			@Override public int get(final int index) {
				final DetectorSettings settings = detector.settings();
				if (index < 8) {
					final long value = index < 4 ? detector.energy().amount() : detector.energy().limits().capacity();
					// Indices 0-3 take 16-bit pieces of the amount and 4-7 take pieces of the
					// capacity, lowest first; index 5 is capacity >>> 16 & 0xffff.
					return (int) (value >>> index % 4 * 16) & 0xffff;
				}
				if (index >= 14 && index < 18) return (int) (detector.scanCost() >>> (index - 14) * 16) & 0xffff;
				if (index >= 18) {
					final net.minecraft.core.BlockPos pos = detector.getBlockPos();
					final int value = index < 20 ? pos.getX() : index < 22 ? pos.getY() : pos.getZ();
					return value >>> index % 2 * 16 & 0xffff;
				}
				return switch (index) {
					case 8 -> settings.config().scanInterval();
					case 9 -> settings.config().range();
					case 10 -> settings.config().threshold();
					case 11 -> settings.config().fullAt();
					case 12 -> (settings.config().pulseMode() ? 1 : 0) | (settings.hostile() ? 2 : 0) |
							(settings.passive() ? 4 : 0) | (settings.players() ? 8 : 0) | (settings.other() ? 16 : 0) |
							(settings.whitelist() ? 32 : 0) | (detector.advanced() ? 64 : 0);
					case 13 -> detector.output();
					default -> 0;
				};
			}

			// Writes are ignored; the block changes only through clickMenuButton and setNames.
			@Override public void set(final int index, final int value) {}
			@Override public int getCount() { return DATA_COUNT; }
		};
	}
}

package net.calvolor.draconicnext.common.armor;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.tools.ToolTooltips;

/**
 * The charge inside a piece of gear, kept on the stack in the
 * {@link PortableEnergyData} component. Capacity is supplied by the caller,
 * so the stored charge is clamped into it whenever it is read.
 */
public final class EquipmentEnergy {
	private EquipmentEnergy() {
	}

	/** The component the charge lives in; the empty default reads as no charge. */
	public static PortableEnergyData data(ItemStack stack) {
		return stack.getOrDefault(DraconicNext.content().portableEnergy.get(),
				PortableEnergyData.EMPTY);
	}

	/** Charge, clamped into this capacity. */
	public static long stored(ItemStack stack, long capacity) {
		// The stored value is not rewritten here; a charge above a smaller capacity reads as full
		// until the next write.
		return Math.min(data(stack).energy(), capacity);
	}

	/** Sets the charge, never below zero. */
	public static void set(ItemStack stack, long energy) {
		stack.set(DraconicNext.content().portableEnergy.get(),
				data(stack).withEnergy(Math.max(0L, energy)));
	}

	/** Removes up to {@code amount}, returning the amount actually removed. */
	public static long drain(ItemStack stack, long capacity, long amount) {
		long stored = stored(stack, capacity);
		// A negative amount removes nothing; with 500 stored, a request for 800 removes 500.
		long removed = Math.clamp(amount, 0L, stored);
		// Nothing is written when nothing was removed, so the component is left untouched.
		if (removed > 0L) {
			set(stack, stored - removed);
		}
		return removed;
	}

	/** A detached store seeded with {@code stack}'s charge, for callers bound to an {@link EnergyStore}. */
	public static EnergyStore detached(ItemStack stack, EnergyLimits limits) {
		EnergyStore store = DraconicNext.core().createEnergyStore(limits);
		// Seeded with the charge capped at the capacity, matching what stored reports.
		store.restore(new EnergyState(
				Math.min(data(stack).energy(), limits.capacity()), limits));
		return store;
	}

	/**
	 * A live store over the stack's own energy: {@code limits} is re-read on
	 * every operation, since the item's capacity can change with its upgrades.
	 */
	public static EnergyStore live(ItemStack stack, Function<ItemStack, EnergyLimits> limitsOf) {
		return live(stack, limitsOf, changed -> {});
	}

	/** {@link #live(ItemStack, Function)}, calling {@code onChange} with the stack whenever the charge moves. */
	public static EnergyStore live(ItemStack stack, Function<ItemStack, EnergyLimits> limitsOf,
			Consumer<ItemStack> onChange) {
		return new EnergyStore() {
			@Override
			public long amount() {
				// Every read builds a fresh store from the stack, so nothing cached can drift from
				// the component.
				return EquipmentEnergy.detached(stack, limits()).amount();
			}

			@Override
			public EnergyLimits limits() {
				return limitsOf.apply(stack);
			}

			@Override
			public long insert(long amount, boolean simulate) {
				return transfer(amount, simulate, true);
			}

			@Override
			public long extract(long amount, boolean simulate) {
				return transfer(amount, simulate, false);
			}

			private long transfer(long amount, boolean simulate, boolean insert) {
				EnergyStore store = EquipmentEnergy.detached(stack, limits());
				long changed = insert
						? store.insert(amount, simulate)
						: store.extract(amount, simulate);
				// Only a real, non-simulated change writes back and notifies onChange.
				if (!simulate && changed > 0L) {
					EquipmentEnergy.set(stack, store.amount());
					onChange.accept(stack);
				}
				return changed;
			}

			@Override
			public EnergyState snapshot() {
				return EquipmentEnergy.detached(stack, limits()).snapshot();
			}

			@Override
			public void restore(EnergyState state) {
				// A snapshot taken under other limits, such as before an upgrade changed the
				// capacity, is rejected rather than restored.
				if (!state.limits().equals(limits())) {
					throw new IllegalArgumentException("Item energy limits changed during transaction");
				}
				EquipmentEnergy.set(stack, state.amount());
				onChange.accept(stack);
			}

			@Override
			public void configure(EnergyLimits newLimits) {
				// Only the current limits are accepted, and then nothing changes.
				if (!newLimits.equals(limits())) {
					throw new IllegalArgumentException("Item limits are determined by tier and upgrades");
				}
			}
		};
	}

	/** The bar shows only while the gear is not full. */
	public static boolean barVisible(ItemStack stack, long capacity) {
		return stored(stack, capacity) < capacity;
	}

	/** Width from 0 to 13 in proportion to the charge. */
	public static int barWidth(ItemStack stack, long capacity) {
		// No capacity gives an empty bar instead of a division by zero; 250 of 1000 gives
		// round(3.25) = 3.
		return capacity <= 0L ? 0 : (int) Math.round(13.0 * stored(stack, capacity) / capacity);
	}

	/** Hue shifts from magenta when empty to cyan when full. */
	public static int barColor(ItemStack stack, long capacity) {
		float fraction = capacity <= 0L ? 0.0F : (float) ((double) stored(stack, capacity) / capacity);
		// Hue runs from 0.83 when empty down to 0.50 when full.
		return Mth.hsvToRgb(0.83F - 0.33F * Math.clamp(fraction, 0.0F, 1.0F), 0.85F, 1.0F);
	}

	/** The shared hover line with the stored and maximum charge, in gray. */
	public static Component tooltip(ItemStack stack, long capacity) {
		return Component.translatable("info.draconicnext.gear_energy",
				ToolTooltips.formatNumber(stored(stack, capacity)),
				ToolTooltips.formatNumber(capacity)).withStyle(ChatFormatting.GRAY);
	}
}

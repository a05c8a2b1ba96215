/*
 * Supplies Jade's energy bar for this mod's block entities. The server provider reads an
 * EnergyOwner's store and sends one group holding one entry: the stored amount clamped to
 * capacity, and the capacity. Client turns each entry into a view with formatted numbers, an FE
 * suffix and a fill ratio. Both sides return the same UID, which ties the synced data to its
 * display.
 */
package net.calvolor.draconicnext.common.integration.jade;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlockEntity;
import net.calvolor.draconicnext.common.tools.ToolTooltips;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

/**
 * Provides the stored-energy bar for this mod's energy-owning block entities.
 */
final class JadeEnergy implements IServerExtensionProvider<EnergyView.Data> {

	static final JadeEnergy INSTANCE = new JadeEnergy();
	static final Identifier UID = DraconicNext.id("energy");

	@Override
	public Identifier getUid() {
		return UID;
	}

	@Override
	public List<ViewGroup<EnergyView.Data>> getGroups(final Accessor<?> accessor) {
		// Null is returned for anything that is not an energy-owning block entity, while reactor
		// components and zero-capacity stores get an empty list instead.
		if (accessor instanceof final BlockAccessor block && block.getBlockEntity() instanceof final EnergyOwner owner) {
			if (owner instanceof ReactorComponentBlockEntity) {
				return List.of();
			}
			final EnergyStore energy = owner.energy();
			final long capacity = energy.limits().capacity();
			// Rejecting zero or negative capacity here keeps the client's ratio division from
			// dividing by zero; the client filter repeats the check.
			if (capacity <= 0) {
				return List.of();
			}
			// The amount is clamped, so a store holding 1200 with capacity 1000 is sent as 1000 of
			// 1000 and shows a full bar.
			return List.of(new ViewGroup<>(List.of(new EnergyView.Data(Math.min(energy.amount(), capacity), capacity))));
		}
		return null;
	}

	/**
	 * Formats the synced energy values for display.
	 */
	static final class Client implements IClientExtensionProvider<EnergyView.Data, EnergyView> {

		static final Client INSTANCE = new Client();

		@Override
		public Identifier getUid() {
			return UID;
		}

		@Override
		public List<ClientViewGroup<EnergyView>> getClientGroups(final Accessor<?> accessor, final List<ViewGroup<EnergyView.Data>> groups) {
			return groups.stream()
					.map(group -> new ClientViewGroup<>(group.views.stream()
							.filter(data -> data.capacity() > 0)
							.map(data -> {
								final EnergyView view = new EnergyView(
										ToolTooltips.formatNumber(data.current()),
										ToolTooltips.formatNumber(data.capacity()) + " FE");
								// Casting to double before dividing avoids long division: 250 of
								// 1000 gives 0.25 here, but would give 0 as a long.
								view.ratio = (float) ((double) data.current() / data.capacity());
								return view;
							})
							.toList()))
					.toList();
		}

	}

}

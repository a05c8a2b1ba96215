/*
 * Registers this mod's Jade overlay providers on the common and client sides. The common side
 * hides the energy core part block, registers each JadeProviders entry as a block data provider
 * for every one of its server target classes, and attaches the shared JadeEnergy provider to each
 * class in ENERGY. The client side registers the same provider objects as components for their
 * block classes and adds the one energy formatter.
 */
package net.calvolor.draconicnext.common.integration.jade;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.CreativeEnergyBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.FusionInjectorBlockEntity;
import net.calvolor.draconicnext.common.block.GeneratorBlockEntity;
import net.calvolor.draconicnext.common.block.GrinderBlockEntity;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlockEntity;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity;
import net.calvolor.draconicnext.common.machines.EntityDetectorBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlockEntity;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Thin registration file for WAILA overlay data.
 */
@WailaPlugin
public final class DEJadePlugin implements IWailaPlugin {

	/**
	 * Block entities that report stored energy.
	 */
	static final List<Class<?>> ENERGY = List.of(
			GeneratorBlockEntity.class,
			GrinderBlockEntity.class,
			EnergyInfuserBlockEntity.class,
			EnergyCoreBlockEntity.class,
			EnergyPylonBlockEntity.class,
			FusionInjectorBlockEntity.class,
			CrystalBlockEntity.class,
			WirelessCrystalBlockEntity.class,
			DraconiumChestBlockEntity.class,
			CelestialManipulatorBlockEntity.class,
			EntityDetectorBlockEntity.class,
			CreativeEnergyBlockEntity.class,
			ReactorComponentBlockEntity.class);

	/**
	 * Energy core part block, hidden from the overlay.
	 */
	static final ResourceKey<Block> HIDDEN = ResourceKey.create(Registries.BLOCK, DraconicNext.id("energy_core_part"));

	/**
	 * The server-side energy provider returns null for any block entity that is not an
	 * EnergyOwner. ReactorComponentBlockEntity is listed in ENERGY, but the provider returns an
	 * empty list for it.
	 */
	@Override
	public void register(final IWailaCommonRegistration registration) {
		// The hidden key blocks the overlay for that block entirely, independent of the providers
		// below.
		registration.blockOperations().hide(HIDDEN);

		// A provider can name several server target classes, so it is registered once per class.
		for (final JadeProviders.Provider provider : JadeProviders.ALL) {
			for (final Class<?> target : provider.serverTargets()) {
				registration.registerBlockDataProvider(provider, target);
			}
		}
		// One shared JadeEnergy instance serves all listed classes; it reads the store through
		// EnergyOwner rather than per class.
		for (final Class<?> target : ENERGY) {
			registration.registerEnergyStorage(JadeEnergy.INSTANCE, target);
		}
	}

	@Override
	public void registerClient(final IWailaClientRegistration registration) {
		// Block components are keyed by block class here, while data providers above are keyed by
		// block entity class.
		for (final JadeProviders.Provider provider : JadeProviders.ALL) {
			for (final Class<? extends Block> block : provider.blocks()) {
				registration.registerBlockComponent(provider, block);
			}
		}
		// Registered once rather than per class; it pairs with the server provider through the
		// shared UID.
		registration.registerEnergyStorageClient(JadeEnergy.Client.INSTANCE);
	}

}

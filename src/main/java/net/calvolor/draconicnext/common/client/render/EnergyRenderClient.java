/*
 * Client registration for the energy blocks. register gives the relay, energy core, pylon and
 * stabilizer block entity types their renderer constructors, lets the core beam renderer register
 * itself, and registers the energy crystal special item model by its type and codec.
 */
package net.calvolor.draconicnext.common.client.render;

import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.render.energy.CrystalRenderer;
import net.calvolor.draconicnext.common.client.render.energy.EnergyCoreBeams;
import net.calvolor.draconicnext.common.client.render.energy.EnergyCoreRenderer;
import net.calvolor.draconicnext.common.client.render.energy.EnergyCrystalItemRenderer;
import net.calvolor.draconicnext.common.client.render.energy.EnergyPylonRenderer;
import net.calvolor.draconicnext.common.client.render.energy.LargeStabilizerRenderer;

/** Registers the energy blocks' block entity renderers and the energy crystal special item model. */
public final class EnergyRenderClient {
	private EnergyRenderClient() {}

	public static void register(ClientRegistrar registrar) {
		DEContent content = DraconicNext.content();
		registrar.blockEntityRenderer(content.relayEntity.get(), CrystalRenderer::new);
		registrar.blockEntityRenderer(content.energyCoreEntity.get(), EnergyCoreRenderer::new);
		// Beam registration receives the registrar directly rather than being registered through a
		// renderer constructor here.
		EnergyCoreBeams.register(registrar);
		registrar.blockEntityRenderer(content.pylonEntity.get(), EnergyPylonRenderer::new);
		registrar.blockEntityRenderer(content.stabilizerEntity.get(), LargeStabilizerRenderer::new);
		registrar.specialItemModel(EnergyCrystalItemRenderer.TYPE, EnergyCrystalItemRenderer.Unbaked.MAP_CODEC);
	}
}

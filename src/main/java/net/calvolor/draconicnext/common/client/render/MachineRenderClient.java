/*
 * Wires the machine renderers into the client: it registers four block entity renderers and the
 * fusion pipelines with the registrar. It then installs one callback through ClientEffectHooks
 * that routes each block entity it is given to the matching animation tick. The callback ignores
 * any block entity that is not a fusion core, energy infuser or celestial manipulator.
 */
package net.calvolor.draconicnext.common.client.render;

import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.ClientEffectHooks;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlockEntity;
import net.calvolor.draconicnext.common.machines.client.CelestialManipulatorRenderer;

/** Client registration for the machine block entity renderers, the fusion pipelines and the
 *  per-tick client effects. */
public final class MachineRenderClient {
    private MachineRenderClient() {}

    public static void register(ClientRegistrar registrar) {
        // The block entity types are read with get() here, so the content must already be
        // registered when register runs.
        DEContent c = DraconicNext.content();
        registrar.blockEntityRenderer(c.fusionCoreEntity.get(), FusionCoreRenderer::new);
        registrar.blockEntityRenderer(c.fusionInjectorEntity.get(), FusionInjectorRenderer::new);
        // The fusion pipelines are registered alongside the fusion renderers that draw with them.
        FusionShaders.register(registrar);
        registrar.blockEntityRenderer(c.infuserEntity.get(), EnergyInfuserRenderer::new);
        registrar.blockEntityRenderer(c.disenchanterEntity.get(), DisenchanterRenderer::new);
        // Each client tick advances the local animations of the fusion core, infuser and manipulator.
        ClientEffectHooks.install(blockEntity -> {
            if (blockEntity instanceof FusionCoreBlockEntity core) {
                FusionCraftingEffects.tick(core);
            } else if (blockEntity instanceof EnergyInfuserBlockEntity infuser) {
                EnergyInfuserRenderer.tick(infuser);
            } else if (blockEntity instanceof CelestialManipulatorBlockEntity manipulator) {
                CelestialManipulatorRenderer.tick(manipulator);
            }
        });
    }
}

/*
 * Holds the client key category and a single register method that passes one ClientRegistrar
 * through all of the mod's client setup. In order, it registers the key category, shaders, the OBJ
 * item model codec and a reload listener that clears the OBJ cache. It then adds a screen for
 * every entry in the content's menu map plus the particle menu, and the pedestal renderer. Finally
 * it hands the same registrar to each feature's client class.
 */
package net.calvolor.draconicnext.common.client;

import net.minecraft.client.KeyMapping;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.client.ArmorClient;
import net.calvolor.draconicnext.common.client.obj.ObjItemRenderer;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.EnergyRenderClient;
import net.calvolor.draconicnext.common.client.render.MachineRenderClient;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.guardian.client.GuardianClient;
import net.calvolor.draconicnext.common.machines.client.MachinesClient;
import net.calvolor.draconicnext.common.reactor.client.ReactorClient;
import net.calvolor.draconicnext.common.tools.client.ToolsClient;
import net.calvolor.draconicnext.common.transport.client.TransportClient;
import net.calvolor.draconicnext.common.wireless.client.WirelessClient;
import net.calvolor.draconicnext.common.world.client.WorldClient;

/** Client-only setup: registers screens, renderers and other client hooks. */
public final class DEClientSetup {
    /** Key mapping category for the mod's key bindings. */
    public static final KeyMapping.Category KEYS =
            new KeyMapping.Category(DraconicNext.id("main"));

    /**
     * Private constructor, since the class has only static members.
     */
    private DEClientSetup() { }

    public static void register(ClientRegistrar registrar) {
        DEContent content = DraconicNext.content();
        // The key category is registered first, before any feature class below receives the
        // registrar.
        registrar.keyCategory(KEYS);
        DEShaders.register(registrar);
        registrar.specialItemModel(ObjItemRenderer.TYPE, ObjItemRenderer.Unbaked.MAP_CODEC);
        // Each resource reload clears the OBJ model cache, so no model loaded before the reload
        // stays cached.
        registrar.reloadListener(DraconicNext.id("obj_models"), manager -> ObjModels.clear());
        // Every entry in the menus map gets the shared MachineScreen::create factory.
        content.menus.values().forEach(type -> registrar.screen(type.get(), MachineScreen::create));
        // The particle menu gets its own screen, ParticleScreen, through the same screen
        // registration.
        registrar.screen(content.particleMenu.get(), ParticleScreen::new);
        // The pedestal's block entity renderer is registered here directly, not through one of the
        // feature classes below.
        registrar.blockEntityRenderer(content.pedestalEntity.get(), DislocatorPedestalRenderer::new);
        // Each call from here to the end passes the same registrar to one feature's client class
        // for its own registrations.
        MagnetClient.register(registrar);
        EnergyRenderClient.register(registrar);
        MachineRenderClient.register(registrar);
        ReactorClient.register(registrar);
        WirelessClient.register(registrar);
        ToolsClient.register(registrar);
        TransportClient.register(registrar);
        ArmorClient.register(registrar);
        MachinesClient.register(registrar);
        GuardianClient.register(registrar);
        WorldClient.register(registrar);
    }
}

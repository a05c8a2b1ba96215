package net.calvolor.draconicnext.common.world.client;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;

/**
 * The client-only registrations of the world content: the {@link DragonHeartRenderer} for the dragon heart entity.
 * Kept apart from the common setup so the server never references a client class.
 */
public final class WorldClient {
    private WorldClient() {
    }

    public static void register(ClientRegistrar registrar) {
        registrar.entityRenderer(DraconicNext.content().world.heartEntity.get(), DragonHeartRenderer::new);
    }
}

/*
 * Static hook that common code calls through: tick forwards each block entity to the one Consumer
 * most recently passed to install, so a later install replaces an earlier one.
 */
package net.calvolor.draconicnext.common.block;

import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Client-installed ticker for block entity effects; a no-op until one is installed. */
public final class ClientEffectHooks {
    /**
     * Volatile, so a ticker installed on one thread is seen by ticks running on another.
     */
    private static volatile Consumer<BlockEntity> ticker = entity -> {};

    private ClientEffectHooks() {}

    public static void install(Consumer<BlockEntity> clientTicker) {
        ticker = clientTicker;
    }

    public static void tick(BlockEntity blockEntity) {
        ticker.accept(blockEntity);
    }

    public interface Holder { Object clientEffects(); void clientEffects(Object effects); }
}

package net.calvolor.draconicnext.common.machines.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity;
import net.calvolor.draconicnext.common.machines.MachinesContent;

/**
 * Client-only registration for the machines: menu screens, block entity
 * renderers, special item models and the draconium chest's block tint.
 */
public final class MachinesClient {

    /**
     * Becomes true once the chest tint has been registered. After that, every tick callback
     * returns immediately.
     */
    private static boolean tintRegistered;

    private MachinesClient() {
    }

    public static void register(ClientRegistrar registrar) {
        MachinesContent content = MachinesContent.get();
        registrar.screen(content.chestMenu.get(), DraconiumChestScreen::new);
        registrar.screen(content.detectorMenu.get(), DetectorScreen::new);
        registrar.screen(content.celestialMenu.get(), CelestialScreen::new);
        // The Information Tablet opens this screen.
        MachinesContent.tabletOpener = () -> Minecraft.getInstance().gui
                .setScreen(new InfoTabletScreen());
        // Deferred to the client tick, because the block colours may not exist yet at registration
        // time. registerTint() does the work once.
        registrar.clientTick(MachinesClient::registerTint);
        registrar.blockEntityRenderer(content.chestEntity.get(), DraconiumChestRenderer::new);
        registrar.blockEntityRenderer(content.spawnerEntity.get(), SpawnerRenderers.Block::new);
        registrar.blockEntityRenderer(content.detectorEntity.get(), EntityDetectorRenderer::new);
        registrar.blockEntityRenderer(content.celestialEntity.get(), CelestialManipulatorRenderer::new);
        registrar.specialItemModel(DraconiumChestRenderer.ItemRenderer.TYPE,
                DraconiumChestRenderer.ItemRenderer.Unbaked.MAP_CODEC);
        registrar.specialItemModel(SpawnerRenderers.SpawnerItem.TYPE,
                SpawnerRenderers.SpawnerItem.Unbaked.MAP_CODEC);
        registrar.specialItemModel(SpawnerRenderers.SoulItem.TYPE,
                SpawnerRenderers.SoulItem.Unbaked.MAP_CODEC);
    }

    /**
     * Registers the draconium chest's tint once, as soon as the block colours
     * are available. In the world each chest is tinted with the colour its
     * block entity holds; otherwise a fixed default is used.
     */
    private static void registerTint() {
        if (tintRegistered) return;
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        if (colors == null) return; // colormap not up yet; retried next tick
        // Set before registering, so the tint is registered at most once.
        tintRegistered = true;
        colors.register(List.of(new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                // Default tint when no world position is known.
                return 0xFF000000 | DraconiumChestBlockEntity.DEFAULT_COLOUR;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                // Colours are stored without alpha, so the top byte is forced opaque. For example,
                // 0x123456 becomes 0xFF123456. A position without a chest block entity falls back
                // to the default colour.
                return 0xFF000000 | (level.getBlockEntity(pos) instanceof DraconiumChestBlockEntity chest
                        ? chest.colour() : DraconiumChestBlockEntity.DEFAULT_COLOUR);
            }
        }), new Block[]{MachinesContent.get().chest.get()});
    }
}

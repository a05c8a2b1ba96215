/*
 * Interface through which client setup code registers screens, block entity and entity renderers,
 * key mappings and their category, tick listeners, item model codecs, reload listeners, HUD
 * elements and render pipelines. Setup code such as DEClientSetup receives an implementation and
 * calls these methods, each keyed by a registry type or an identifier. Only renderPipeline has a
 * default, and that default ignores the pipeline, so an implementation that does not override it
 * drops pipeline registrations.
 */
package net.calvolor.draconicnext.common.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Typed registration seam for client setup. */
public interface ClientRegistrar {
    <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void screen(
            MenuType<M> type, ScreenFactory<M, S> factory);

    <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(
            BlockEntityType<T> type, BlockEntityRendererProvider<T, S> provider);

    <T extends Entity> void entityRenderer(EntityType<T> type, EntityRendererProvider<T> provider);

    void keyMapping(KeyMapping key);

    /**
     * The listener is a plain Runnable called on client ticks; it is given no tick phase or client
     * argument.
     */
    void clientTick(Runnable listener);

    /**
     * Registers a category for key mappings; DEClientSetup registers its KEYS category through
     * this before any feature class receives the registrar.
     */
    void keyCategory(KeyMapping.Category category);

    /**
     * Binds an identifier to the codec of an unbaked special item model renderer; DEClientSetup
     * uses it for the OBJ item renderer.
     */
    void specialItemModel(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec);

    /**
     * Binds an identifier to the codec of a numeric range-select property for item model
     * definitions.
     */
    void rangeSelectProperty(Identifier id,
            MapCodec<? extends RangeSelectItemModelProperty> codec);

    /**
     * The listener is keyed by identifier; DEClientSetup registers one that clears the cached OBJ
     * models whenever resources reload.
     */
    void reloadListener(Identifier id, ResourceManagerReloadListener listener);

    /** Draw an element on the in-game HUD each frame, above the vanilla ones. */
    void hudElement(Identifier id, java.util.function.Consumer<net.minecraft.client.gui.GuiGraphicsExtractor> element);

    /** Register a render pipeline; the default does nothing. */
    default void renderPipeline(RenderPipeline pipeline) { }

    /**
     * Matches a container screen constructor taking menu, player inventory and title, so a
     * three-argument constructor reference such as ParticleScreen::new fits.
     */
    @FunctionalInterface
    interface ScreenFactory<M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> {
        S create(M menu, Inventory inventory, Component title);
    }
}

// Stand-in for JEI's IGuiHandlerRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.types.IRecipeType;

import java.util.ArrayList;
import java.util.List;

// Container-screen handlers: for one screen class, or (generic) for it and its subclasses; recipe click areas.
public final class IGuiHandlerRegistration {
    private record Handler(Class<?> screen, boolean generic, IGuiContainerHandler<?> handler) {
    }

    private record Area(Class<?> screen, IGuiClickableArea area) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final List<Area> clickAreas = new ArrayList<>();

    public <T> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
        handlers.add(new Handler(guiClass, false, handler));
    }

    public void addGenericGuiContainerHandler(Class<?> guiClass, IGuiContainerHandler<?> handler) {
        handlers.add(new Handler(guiClass, true, handler));
    }

    public void addRecipeClickArea(Class<?> guiClass, int x, int y, int width, int height, IRecipeType<?>... types) {
        clickAreas.add(new Area(guiClass, IGuiClickableArea.createBasic(x, y, width, height, types)));
    }

    /** The handlers that apply to a screen of the class. */
    public List<IGuiContainerHandler<?>> handlers(Class<?> screen) {
        return handlers.stream()
                .filter(h -> h.generic() ? h.screen().isAssignableFrom(screen) : h.screen() == screen)
                .<IGuiContainerHandler<?>>map(Handler::handler).toList();
    }

    /** The recipe click areas registered for the screen class. */
    public List<IGuiClickableArea> clickAreas(Class<?> screen) {
        return clickAreas.stream().filter(a -> a.screen() == screen).map(Area::area).toList();
    }
}

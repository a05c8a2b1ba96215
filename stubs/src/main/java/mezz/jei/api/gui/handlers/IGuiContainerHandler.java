// Stand-in for JEI's IGuiContainerHandler (not served here): only what Draconic Next implements.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.renderer.Rect2i;

import java.util.Collection;
import java.util.List;

// What JEI asks of an open container screen: areas it must not cover, and clickable areas.
public interface IGuiContainerHandler<T> {
    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }

    default Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY) {
        return List.of();
    }
}

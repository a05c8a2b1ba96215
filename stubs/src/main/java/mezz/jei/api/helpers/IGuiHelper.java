// Stand-in for JEI's IGuiHelper (not served here): only what Draconic Next calls; drawables draw nothing.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

public final class IGuiHelper {
    public IDrawable createDrawableItemLike(ItemLike item) {
        return new IDrawable() {
        };
    }
}

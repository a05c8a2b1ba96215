// Stand-in for JEI's IGuiClickableArea (not served here): only what Draconic Next calls or implements.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.renderer.Rect2i;

import java.util.List;

// An area of a screen (relative to its left and top) that does something when clicked, e.g. shows recipe types.
public interface IGuiClickableArea {
    Rect2i getArea();

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui);

    static IGuiClickableArea createBasic(int x, int y, int width, int height, IRecipeType<?>... types) {
        Rect2i area = new Rect2i(x, y, width, height);
        List<IRecipeType<?>> shown = List.of(types);
        return new IGuiClickableArea() {
            @Override
            public Rect2i getArea() {
                return area;
            }

            @Override
            public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
                recipesGui.showTypes(shown);
            }
        };
    }
}

// Stand-in for JEI's IRecipeTransferRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.ArrayList;
import java.util.List;

public final class IRecipeTransferRegistration {
    private final List<IRecipeTransferInfo<?, ?>> handlers = new ArrayList<>();

    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
        handlers.add(info);
    }

    public List<IRecipeTransferInfo<?, ?>> handlers() {
        return handlers;
    }
}

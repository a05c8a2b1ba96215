/*
 * Lets an item expose an EnergyStore for a stack, in attached and detached forms.
 */
package net.calvolor.draconicnext.common.item;

import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.energy.EnergyStore;

public interface EnergyItem {
    EnergyStore energy(ItemStack stack);

    EnergyStore detachedEnergy(ItemStack stack);
}

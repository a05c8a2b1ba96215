/*
 * Contract for block entities that expose an energy store. acceptsEnergy accepts every side unless
 * overridden, and setChanged shares its signature with BlockEntity's method, so block entities
 * already satisfy it.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.Direction;
import net.calvolor.draconicnext.api.energy.EnergyStore;

public interface EnergyOwner {
    EnergyStore energy();

    default boolean acceptsEnergy(Direction side) { return true; }

    void setChanged();
}

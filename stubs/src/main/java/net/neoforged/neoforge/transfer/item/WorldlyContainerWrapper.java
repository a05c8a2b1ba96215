// Stand-in for NeoForge's WorldlyContainerWrapper (not served here): the slots a WorldlyContainer opens to one side,
// with its per-face insert and extract rules.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public class WorldlyContainerWrapper extends VanillaContainerWrapper {
    private final WorldlyContainer worldly;
    private final Direction side;

    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {
        super(container);
        this.worldly = container;
        this.side = side;
    }

    @Override
    protected int slot(int index) {
        return worldly.getSlotsForFace(side)[index];
    }

    @Override
    protected boolean canInsert(int slot, ItemStack stack) {
        return super.canInsert(slot, stack) && worldly.canPlaceItemThroughFace(slot, stack, side);
    }

    @Override
    protected boolean canExtract(int slot, ItemStack stack) {
        return worldly.canTakeItemThroughFace(slot, stack, side);
    }

    @Override
    public int size() {
        return worldly.getSlotsForFace(side).length;
    }
}

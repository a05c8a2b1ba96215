/*
 * Gives relay and other crystal block entities one shared interface for reaching their controller
 * and reporting changes. of returns an entity that already implements the interface. It wraps a
 * CrystalBlockEntity in an adapter that forwards all three calls, and returns null for anything
 * else. Each call on a relay creates a new adapter.
 */
package net.calvolor.draconicnext.common.wireless;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;

/** Common view of energy-crystal block entities; relay crystals are wrapped in an adapter. */
public interface CrystalNode {
    CrystalController controller();

    void linksChanged();

    void setChanged();

    static CrystalNode of(BlockEntity blockEntity) {
        if (blockEntity instanceof CrystalNode node) {
            return node;
        }
        if (blockEntity instanceof CrystalBlockEntity relay) {
            return new CrystalNode() {
                @Override
                public CrystalController controller() {
                    return relay.controller();
                }

                @Override
                public void linksChanged() {
                    relay.linksChanged();
                }

                @Override
                public void setChanged() {
                    relay.setChanged();
                }
            };
        }
        return null;
    }
}

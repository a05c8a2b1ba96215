package net.calvolor.draconicnext.common.machines;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The Information Tablet: using it opens the mod's guide. The guide is a client screen, reached
 * through {@link MachinesContent#tabletOpener}, which the client setup replaces; on a dedicated
 * server nothing opens.
 */
public final class InfoTabletItem extends Item {

    public InfoTabletItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            MachinesContent.tabletOpener.run();
        }
        return InteractionResult.SUCCESS;
    }
}

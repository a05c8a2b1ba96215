// Stand-in for Jade's BlockAccessor (not served here): only what Draconic Next calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

// A looked-at block: its block entity (or null) and the server data written for it.
public final class BlockAccessor implements Accessor<BlockHitResult> {
    private final BlockEntity blockEntity;
    private final CompoundTag serverData;
    private final boolean serverConnected;

    public BlockAccessor(BlockEntity blockEntity, CompoundTag serverData, boolean serverConnected) {
        this.blockEntity = blockEntity;
        this.serverData = serverData;
        this.serverConnected = serverConnected;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    @Override
    public CompoundTag getServerData() {
        return serverData;
    }

    @Override
    public boolean isServerConnected() {
        return serverConnected;
    }
}

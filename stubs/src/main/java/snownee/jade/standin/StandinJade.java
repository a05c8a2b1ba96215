// Stand-in host: Jade (not served here): takes the Jade plug-ins that the loader found, calls their common
// registration (and on a client their client registration), and makes the overlay's tooltip for a looked-at block as
// Jade does: the server's data providers write the data, the client's components turn it into lines, and the
// energy-storage providers give the energy bars. Server and client share one process here, so the data is handed over.
package snownee.jade.standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

import java.util.List;

public final class StandinJade {
    private static StandinJade current;

    private final IWailaCommonRegistration common = new IWailaCommonRegistration();
    private final IWailaClientRegistration client = new IWailaClientRegistration();
    private final IPluginConfig config = new IPluginConfig() {
    };

    private StandinJade() {
    }

    /** Jade starts with the plug-ins: the common registration of each, then on a client the client registration. */
    public static StandinJade start(List<IWailaPlugin> plugins, boolean onClient) {
        StandinJade jade = new StandinJade();
        plugins.forEach(plugin -> plugin.register(jade.common));
        if (onClient) plugins.forEach(plugin -> plugin.registerClient(jade.client));
        current = jade;
        return jade;
    }

    /** The running Jade, or null before the start. */
    public static StandinJade get() {
        return current;
    }

    public IWailaCommonRegistration common() {
        return common;
    }

    public IWailaClientRegistration client() {
        return client;
    }

    /** The tooltip shown while the player looks at the block at pos; empty for a hidden block. */
    public ITooltip look(Level level, BlockPos pos) {
        ITooltip tooltip = new ITooltip();
        Block block = level.getBlockState(pos).getBlock();
        if (BuiltInRegistries.BLOCK.getResourceKey(block).filter(common.blockOperations()::hidden).isPresent()) {
            return tooltip;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag data = new CompoundTag();
        // This is always true here; in Jade it is false when the server lacks Jade and sends no
        // data.
        BlockAccessor accessor = new BlockAccessor(blockEntity, data, true);
        if (blockEntity != null) {
            for (IServerDataProvider<BlockAccessor> provider : common.dataProviders(blockEntity)) {
                provider.appendServerData(data, accessor);
            }
        }
        for (IBlockComponentProvider component : client.components(block)) {
            component.appendTooltip(tooltip, accessor, config);
        }
        if (blockEntity != null) addEnergy(tooltip, accessor, blockEntity);
        return tooltip;
    }

    // The first energy-storage provider that handles the block entity (non-null groups) gives the bars, turned into
    // views by the client provider of the same uid.
    private void addEnergy(ITooltip tooltip, BlockAccessor accessor, BlockEntity blockEntity) {
        for (IServerExtensionProvider<EnergyView.Data> provider : common.energyStorages(blockEntity)) {
            List<ViewGroup<EnergyView.Data>> groups = provider.getGroups(accessor);
            if (groups == null) continue;
            for (IClientExtensionProvider<EnergyView.Data, EnergyView> view : client.energyStorageClients()) {
                if (!view.getUid().equals(provider.getUid())) continue;
                for (ClientViewGroup<EnergyView> group : view.getClientGroups(accessor, groups)) {
                    group.views.forEach(tooltip::addEnergy);
                }
            }
            return;
        }
    }
}

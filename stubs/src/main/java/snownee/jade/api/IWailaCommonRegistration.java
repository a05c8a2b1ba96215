// Stand-in for Jade's IWailaCommonRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package snownee.jade.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IServerExtensionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Server-side providers, each for the block entities of a class (and its subclasses), and the blocks kept hidden.
public final class IWailaCommonRegistration {
    private record Entry<P>(P provider, Class<?> target) {
    }

    /** The blocks that the overlay does not show. */
    public static final class BlockOperations {
        private final Set<ResourceKey<Block>> hidden = new HashSet<>();

        public void hide(ResourceKey<Block> block) {
            hidden.add(block);
        }

        public boolean hidden(ResourceKey<Block> block) {
            return hidden.contains(block);
        }
    }

    private final BlockOperations blockOperations = new BlockOperations();
    private final List<Entry<IServerDataProvider<BlockAccessor>>> dataProviders = new ArrayList<>();
    private final List<Entry<IServerExtensionProvider<EnergyView.Data>>> energyStorages = new ArrayList<>();

    public BlockOperations blockOperations() {
        return blockOperations;
    }

    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<?> blockEntityClass) {
        dataProviders.add(new Entry<>(provider, blockEntityClass));
    }

    public void registerEnergyStorage(IServerExtensionProvider<EnergyView.Data> provider, Class<?> blockEntityClass) {
        energyStorages.add(new Entry<>(provider, blockEntityClass));
    }

    /** The data providers for the block entity, in registration order. */
    public List<IServerDataProvider<BlockAccessor>> dataProviders(Object blockEntity) {
        return dataProviders.stream().filter(e -> e.target().isInstance(blockEntity)).map(Entry::provider).distinct().toList();
    }

    /** The energy-storage providers for the block entity, in registration order. */
    public List<IServerExtensionProvider<EnergyView.Data>> energyStorages(Object blockEntity) {
        return energyStorages.stream().filter(e -> e.target().isInstance(blockEntity)).map(Entry::provider).distinct().toList();
    }
}

// Stand-in for Jade's IWailaClientRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;

import java.util.ArrayList;
import java.util.List;

// Client-side tooltip components, each for the blocks of a class (and its subclasses), and the energy formatters.
public final class IWailaClientRegistration {
    private record Entry(IBlockComponentProvider provider, Class<? extends Block> target) {
    }

    private final List<Entry> components = new ArrayList<>();
    private final List<IClientExtensionProvider<EnergyView.Data, EnergyView>> energyStorageClients = new ArrayList<>();

    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        components.add(new Entry(provider, blockClass));
    }

    public void registerEnergyStorageClient(IClientExtensionProvider<EnergyView.Data, EnergyView> provider) {
        energyStorageClients.add(provider);
    }

    /** The components for the block, in registration order. */
    public List<IBlockComponentProvider> components(Block block) {
        return components.stream().filter(e -> e.target().isInstance(block)).map(Entry::provider).distinct().toList();
    }

    public List<IClientExtensionProvider<EnergyView.Data, EnergyView>> energyStorageClients() {
        return energyStorageClients;
    }
}

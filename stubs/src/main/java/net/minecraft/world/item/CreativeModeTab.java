// Stand-in for Minecraft's CreativeModeTab (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

/** A creative tab: title, icon and the stacks its generator lists. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

    public CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() {
        return title;
    }

    public ItemStack getIconItem() {
        // The supplier is called again on each request, unlike Minecraft, which caches the first
        // icon.
        return icon == null ? ItemStack.EMPTY : icon.get();
    }

    /** Runs the generator and returns what it listed. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Each call runs the generator anew with empty parameters, unlike Minecraft, which returns
        // the contents cached by its last build, empty before any.
        if (generator != null) generator.accept(new ItemDisplayParameters(), items::add);
        return items;
    }

    /** NeoForge's builder (the tabs to list before this one are kept for ordering). */
    public static Builder builder() {
        return new Builder();
    }

    /** The tabs listed before this one (NeoForge's ordering). */
    public List<ResourceKey<CreativeModeTab>> tabsBefore() {
        return List.copyOf(tabsBefore);
    }

    public static final class Builder {
        private Component title;
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator;
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public CreativeModeTab build() {
            CreativeModeTab tab = new CreativeModeTab(title, icon, generator);
            tab.tabsBefore.addAll(tabsBefore);
            return tab;
        }
    }

    public static final class ItemDisplayParameters {
    }

    public interface Output {
        void accept(ItemStack stack);
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }
}

// Stand-in for Fabric's FabricCreativeModeTab (not served here): a builder of creative tabs. (The stand-in CreativeModeTab
// has no Builder of its own, so the builder is nested here.)
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import java.util.function.Supplier;

public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Component title;
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private CreativeModeTab.DisplayItemsGenerator displayItems = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(CreativeModeTab.DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        public CreativeModeTab build() {
            if (title == null) {
                throw new IllegalStateException("A creative tab needs a title");
            }
            return new CreativeModeTab(title, icon, displayItems);
        }
    }
}

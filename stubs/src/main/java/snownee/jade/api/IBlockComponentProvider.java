// Stand-in for Jade's IBlockComponentProvider (not served here): only what Draconic Next implements.
package snownee.jade.api;

import net.minecraft.resources.Identifier;
import snownee.jade.api.config.IPluginConfig;

// Runs on the client for the looked-at block: adds its lines to the tooltip.
public interface IBlockComponentProvider {
    Identifier getUid();

    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}

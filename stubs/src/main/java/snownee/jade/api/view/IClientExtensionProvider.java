// Stand-in for Jade's IClientExtensionProvider (not served here): only what Draconic Next implements.
package snownee.jade.api.view;

import net.minecraft.resources.Identifier;
import snownee.jade.api.Accessor;

import java.util.List;

// Client side of a view kind: turns the server's groups into the views shown.
public interface IClientExtensionProvider<IN, OUT> {
    Identifier getUid();

    List<ClientViewGroup<OUT>> getClientGroups(Accessor<?> accessor, List<ViewGroup<IN>> groups);
}

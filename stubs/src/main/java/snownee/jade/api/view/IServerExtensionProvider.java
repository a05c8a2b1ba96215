// Stand-in for Jade's IServerExtensionProvider (not served here): only what Draconic Next implements.
package snownee.jade.api.view;

import net.minecraft.resources.Identifier;
import snownee.jade.api.Accessor;

import java.util.List;

// Server side of a view kind (e.g. energy storage): the groups for the looked-at object; null when not handled.
public interface IServerExtensionProvider<T> {
    Identifier getUid();

    List<ViewGroup<T>> getGroups(Accessor<?> accessor);
}

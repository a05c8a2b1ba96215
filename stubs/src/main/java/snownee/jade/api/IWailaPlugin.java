// Stand-in for Jade's IWailaPlugin (not served here): only what Draconic Next overrides.
package snownee.jade.api;

// A mod's Jade plug-in: the common part (server data, hidden blocks) and the client part (tooltip components).
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}

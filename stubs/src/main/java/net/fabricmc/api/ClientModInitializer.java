// Stand-in for Fabric's ClientModInitializer (not served here): only what Draconic Next calls.
package net.fabricmc.api;

/** The "client" entrypoint: the loader calls it once when started as a client, after the main ones. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

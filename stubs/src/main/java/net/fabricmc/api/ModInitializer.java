// Stand-in for Fabric's ModInitializer (not served here): only what Draconic Next calls.
package net.fabricmc.api;

/** The "main" entrypoint: the loader calls it once at start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

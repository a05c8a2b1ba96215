// Stand-in for NeoForge's Resource (not served here): an immutable kind of thing a ResourceHandler stores.
package net.neoforged.neoforge.transfer;

public interface Resource {
    boolean isEmpty();
}

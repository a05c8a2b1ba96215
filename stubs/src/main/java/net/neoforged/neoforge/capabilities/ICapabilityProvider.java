// Stand-in for NeoForge's ICapabilityProvider (not served here): makes a capability's value for an object and context.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}

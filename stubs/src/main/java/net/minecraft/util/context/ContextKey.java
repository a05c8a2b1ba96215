// Stand-in for Minecraft's ContextKey (not served here): only what Draconic Next calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

// A named, typed key (loot context parameters); compared by identity.
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    public Identifier name() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}

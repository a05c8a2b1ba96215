// Stand-in for Minecraft's EntityTypeTest (not served here): only what Draconic Next calls.
package net.minecraft.world.level.entity;

/** Picks out entities of one kind: tryCast gives the entity as T, or null if it is not one. */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }

    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}

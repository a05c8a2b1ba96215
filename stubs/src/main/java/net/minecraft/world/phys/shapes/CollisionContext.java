// Stand-in for Minecraft's CollisionContext (not served here): only what Draconic Next calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

// Who is colliding: an entity, or just a height (no collision rules are applied here).
public interface CollisionContext {
    static CollisionContext empty() {
        return Simple.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new Simple(entity, Double.NaN);
    }

    // A context for something with no entity standing at the given height.
    static CollisionContext positionContext(double y) {
        return new Simple(null, y);
    }

    // null when there is none.
    Entity entity();

    record Simple(Entity entity, double y) implements CollisionContext {
        static final Simple EMPTY = new Simple(null, -Double.MAX_VALUE);
    }
}

// Stand-in for Minecraft's LootContextParams (not served here): the keys of loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only six loot parameter keys, while Minecraft's class also defines others, such as
 * DAMAGE_SOURCE and ATTACKING_ENTITY.
 */
public final class LootContextParams {
    public static final ContextKey<Entity> THIS_ENTITY = new ContextKey<>(Identifier.withDefaultNamespace("this_entity"));
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>(Identifier.withDefaultNamespace("origin"));
    public static final ContextKey<BlockState> BLOCK_STATE = new ContextKey<>(Identifier.withDefaultNamespace("block_state"));
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = new ContextKey<>(Identifier.withDefaultNamespace("block_entity"));
    public static final ContextKey<ItemInstance> TOOL = new ContextKey<>(Identifier.withDefaultNamespace("tool"));
    public static final ContextKey<Float> EXPLOSION_RADIUS = new ContextKey<>(Identifier.withDefaultNamespace("explosion_radius"));

    private LootContextParams() {
    }
}

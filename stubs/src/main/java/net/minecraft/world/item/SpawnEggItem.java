// Stand-in for Minecraft's SpawnEggItem (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** An item that spawns one entity type. */
public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    /** The entity type a spawn egg stack spawns, or null when it is no spawn egg. */
    public static EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null;
    }
}

// Stand-in for Minecraft's BaseSpawner (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.util.RandomSource;

/** Which entity a spawner holds; it spawns nothing here. */
public class BaseSpawner {
    private EntityType<?> entityType;
    private Entity displayEntity;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        this.entityType = type;
        this.displayEntity = null;
    }

    /** The entity shown inside the spawner, made on first use; null if it holds none. */
    public Entity getOrCreateDisplayEntity(Level level, BlockPos pos) {
        if (displayEntity == null && entityType != null) displayEntity = entityType.create(level, EntitySpawnReason.SPAWNER);
        return displayEntity;
    }
}

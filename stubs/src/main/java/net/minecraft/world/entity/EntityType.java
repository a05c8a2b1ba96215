// Stand-in for Minecraft's EntityType (not served here): only what Draconic Next calls. Holds the factory, category
// and size that the builder recorded; create() makes an entity of this type.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.entity.EntityTypeTest;

import java.util.Set;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final boolean summon;
    private final Set<TagKey<Block>> immuneTo;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean serialize, boolean summon, Set<TagKey<Block>> immuneTo, int clientTrackingRange,
                      int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.summon = summon;
        this.immuneTo = immuneTo;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
        this.descriptionId = key == null ? "entity.unregistered"
                : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.');
    }

    /** A new entity of this type in the level (not yet added to it), or null if the type makes none. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }
    /**
     * Any tag not passed to immuneTo counts as dangerous in this stub, whereas the real method
     * takes a block state and judges it by fire immunity and the block itself.
     */
    public boolean isBlockDangerous(TagKey<Block> tag) { return !immuneTo.contains(tag); }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public ResourceKey<EntityType<?>> key() { return key; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }

    /** This type's entry in BuiltInRegistries.ENTITY_TYPE (with its tags), or a bare one if it is not registered. */
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // The real type keeps a single intrusive holder created in its constructor, whereas this
        // stub looks the holder up on every call, so an unregistered type gets a new Holder each
        // time.
        Registry<EntityType<?>> registry = BuiltInRegistries.ENTITY_TYPE;
        return registry.getResourceKey(this).flatMap(registry::get)
                .orElseGet(() -> new Holder.Reference<>(key, this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() { return Entity.class; }

    @Override
    public String toString() { return key == null ? descriptionId : key.identifier().toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;
        private boolean summon = true;
        private final java.util.HashSet<TagKey<Block>> immuneTo = new java.util.HashSet<>();
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        /**
         * This stub records nothing here, whereas the real builder leaves the type with no default
         * loot table.
         */
        public Builder<T> noLootTable() {
            return this;
        }

        public Builder<T> immuneTo(TagKey<Block> tag) {
            this.immuneTo.add(tag);
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, summon, Set.copyOf(immuneTo),
                    clientTrackingRange, updateInterval, key);
        }
    }
}

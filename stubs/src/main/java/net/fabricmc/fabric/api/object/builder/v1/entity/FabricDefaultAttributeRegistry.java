// Stand-in for Fabric's FabricDefaultAttributeRegistry (not served here): the default attributes of living entity
// types, kept for the host (which makes the entities).
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> ATTRIBUTES = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    /** Sets the type's default attributes; a type registered again keeps the later ones. */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        ATTRIBUTES.put(type, attributes);
    }

    /** The registered default attributes of the type, or null. */
    public static AttributeSupplier get(EntityType<?> type) {
        return ATTRIBUTES.get(type);
    }
}

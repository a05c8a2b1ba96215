// Stand-in for Minecraft's DefaultAttributes (not served here): the attribute supplier of each living entity type.
// The platform hosts put the mod's suppliers here (Fabric's attribute registry, NeoForge's creation event).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        SUPPLIERS.put(EntityTypes.ENDER_DRAGON, EnderDragon.createAttributes().build());
        SUPPLIERS.put(EntityTypes.ENDERMAN, EnderMan.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PIG, Pig.createAttributes().build());
        SUPPLIERS.put(EntityTypes.PLAYER, Player.createAttributes().build());
    }

    private DefaultAttributes() {}

    /** The supplier registered for the type, or null if none is. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}

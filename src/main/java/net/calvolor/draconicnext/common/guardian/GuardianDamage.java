/*
 * Holds keys for four mod damage types and builds DamageSource instances for them from the level's
 * damage-type registry, pairing each type with the entities that count as direct and causing.
 */
package net.calvolor.draconicnext.common.guardian;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;

/** Resource-driven damage types for guardian sources. */
public final class GuardianDamage {
	public static final ResourceKey<DamageType> GUARDIAN = key("guardian");
	public static final ResourceKey<DamageType> GUARDIAN_LASER = key("guardian_laser");
	public static final ResourceKey<DamageType> GUARDIAN_PROJECTILE = key("guardian_projectile");
	public static final ResourceKey<DamageType> CRYSTAL_MOVED = key("chaos_crystal_moved");

	private GuardianDamage() {}

	private static ResourceKey<DamageType> key(String name) {
		return ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id(name));
	}

	/**
	 * Both lookups throw if the registry or the type entry is absent from the level's registry
	 * access.
	 */
	public static DamageSource source(Level level, ResourceKey<DamageType> type, Entity direct, Entity causing) {
		Holder<DamageType> holder = level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE)
				.getOrThrow(type);
		return new DamageSource(holder, direct, causing);
	}

	public static DamageSource guardian(Entity guardian) {
		// The guardian is both the direct and the causing entity.
		return source(guardian.level(), GUARDIAN, guardian, guardian);
	}

	public static DamageSource laser(Entity guardian) {
		return source(guardian.level(), GUARDIAN_LASER, guardian, guardian);
	}

	public static DamageSource projectile(Entity projectile, Entity shooter) {
		// The projectile is the direct entity and the shooter is the causing entity, so the damage
		// is credited to the shooter.
		return source(projectile.level(), GUARDIAN_PROJECTILE, projectile, shooter);
	}

	public static DamageSource crystalMoved(Level level) {
		// Carries no direct or causing entity.
		return source(level, CRYSTAL_MOVED, null, null);
	}
}

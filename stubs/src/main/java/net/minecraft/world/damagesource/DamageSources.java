// Stand-in for Minecraft's DamageSources (not served here): ready-made damage sources of the vanilla types, taken
// from the level's damage type registry (a type missing there gets a holder of its own, without tags).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        // Null is accepted here; Minecraft's constructor needs a registry access.
        this.damageTypes = registryAccess == null ? null : registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        DamageType fresh = new DamageType(key.identifier().getPath(), 0.1F);
        if (damageTypes == null) return new Holder.Reference<>(key, fresh);
        // Minecraft looks each type up with getOrThrow, so a missing type throws there.
        return damageTypes.get(key).<Holder<DamageType>>map(h -> h).orElseGet(() -> new Holder.Reference<>(key, fresh));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource mace(Entity attacker) { return source(DamageTypes.MACE_SMASH, attacker); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}

/*
 * Keeps item entities whose stack carries the draconicnext:persistent_drops item tag from
 * despawning or being destroyed, through two hooks on the item entity: one at the start of each
 * tick and one at the start of server-side damage handling.
 */
package net.calvolor.draconicnext.common.mixin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps items tagged {@code draconicnext:persistent_drops} alive.
 *
 * <p>Every tick such an item entity is given an unlimited lifetime, and any damage
 * other than falling out of the world is cancelled.
 */
@Mixin(ItemEntity.class)
public abstract class PersistentItemMixin {

    @Unique
    private static final TagKey<Item> DE_PERSISTENT = TagKey.create(
            Registries.ITEM, Identifier.fromNamespaceAndPath("draconicnext", "persistent_drops"));

    /**
     * The tag check runs on every tick, so an item entity whose stack becomes tagged after
     * spawning is covered from its next tick on.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void de$keepLifetime(CallbackInfo ci) {
        // The double cast through Object is how a mixin reaches the target instance it is merged
        // into.
        final ItemEntity self = (ItemEntity) (Object) this;
        if (self.getItem().is(DE_PERSISTENT)) {
            self.setUnlimitedLifetime();
        }
    }

    /**
     * Returning false at the head skips vanilla damage handling entirely, so fire, explosions and
     * the like leave the item untouched.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void de$protectItem(ServerLevel level, DamageSource source, float amount,
                                CallbackInfoReturnable<Boolean> cir) {
        final ItemEntity self = (ItemEntity) (Object) this;
        if (!self.getItem().is(DE_PERSISTENT)) return;
        // Falling out of the world goes on to vanilla handling, so a persistent item that drops
        // into the void is still removed.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) return;
        cir.setReturnValue(false);
    }
}

/*
 * Adds armor state to every Player through the ArmorPlayer interface and wires ArmorHandler into
 * the tick and server damage paths. Shields-disabled, entropy and emergency cooldown are written
 * to and read from the player's save data. Armor flight is not saved, so it starts false on each
 * new Player. Entropy and cooldown setters normalise their values, and loading goes through them.
 */
package net.calvolor.draconicnext.common.armor.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.common.armor.ArmorHandler;
import net.calvolor.draconicnext.common.armor.ArmorPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Armor state kept on the player; the shield state is saved with it. */
@Mixin(Player.class)
public abstract class PlayerArmorMixin implements ArmorPlayer {

    /**
     * Namespaced save keys keep these values apart from vanilla and other mods' player data.
     */
    @Unique
    private static final String DE_SHIELDS_DISABLED = "draconicnext:shields_disabled";

    @Unique
    private static final String DE_ENTROPY = "draconicnext:shield_entropy";

    @Unique
    private static final String DE_EMERGENCY = "draconicnext:emergency_cooldown";

    @Unique
    private boolean de$shieldsDisabled;

    @Unique
    private boolean de$armorFlight;

    @Unique
    private float de$entropy;

    @Unique
    private int de$emergencyCooldown;

    @Override
    public boolean de$shieldsDisabled() {
        return this.de$shieldsDisabled;
    }

    @Override
    public void de$setShieldsDisabled(boolean disabled) {
        this.de$shieldsDisabled = disabled;
    }

    @Override
    public boolean de$armorFlight() {
        return this.de$armorFlight;
    }

    @Override
    public void de$setArmorFlight(boolean flight) {
        this.de$armorFlight = flight;
    }

    @Override
    public float de$entropy() {
        return this.de$entropy;
    }

    @Override
    public void de$setEntropy(float entropy) {
        // NaN and infinities become 0; other values are clamped to 0..1, so for example 1.4 is
        // stored as 1.
        this.de$entropy = Float.isFinite(entropy) ? Math.clamp(entropy, 0.0F, 1.0F) : 0.0F;
    }

    @Override
    public int de$emergencyCooldown() {
        return this.de$emergencyCooldown;
    }

    @Override
    public void de$setEmergencyCooldown(int ticks) {
        // Negative tick counts are stored as 0.
        this.de$emergencyCooldown = Math.max(0, ticks);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void de$armorTick(CallbackInfo callback) {
        ArmorHandler.tick((Player) (Object) this);
    }

    /**
     * When onHurt returns true, vanilla damage handling is skipped and hurtServer reports that the
     * hit did not land.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void de$armorHurt(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (ArmorHandler.onHurt((Player) (Object) this, level, source, amount)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void de$saveShieldState(ValueOutput output, CallbackInfo callback) {
        // Only non-default values are written. Loading falls back to the same defaults, so an
        // absent key reads back identically.
        if (this.de$shieldsDisabled) output.putBoolean(DE_SHIELDS_DISABLED, true);
        if (this.de$entropy > 0.0F) output.putFloat(DE_ENTROPY, this.de$entropy);
        if (this.de$emergencyCooldown > 0) output.putInt(DE_EMERGENCY, this.de$emergencyCooldown);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void de$loadShieldState(ValueInput input, CallbackInfo callback) {
        this.de$shieldsDisabled = input.getBooleanOr(DE_SHIELDS_DISABLED, false);
        // Loading goes through the setters, so edited or corrupt save values get the same
        // clamping.
        this.de$setEntropy(input.getFloatOr(DE_ENTROPY, 0.0F));
        this.de$setEmergencyCooldown(input.getIntOr(DE_EMERGENCY, 0));
    }
}

/*
 * A mace tool that adds a skyfall toggle, a skyfall height and a meteor toggle to the inherited
 * settings schema. A hit after falling past the smash threshold adds fall-scaled damage, switches
 * to the mace damage source, calls MaceStrikes.smashLanded and then resets fall distance. That
 * order keeps canSmash true for every earlier hook of the same blow. A sufficiently charged hit
 * from the ground calls a skyfall onto the target instead. Using the item while airborne launches
 * a meteor and starts a cooldown. The tooltip lists only the enabled abilities.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class DraconicMaceItem extends ToolItem {
    public DraconicMaceItem(Properties properties, String name) {
        super(properties, name);
    }

    @Override
    public List<ToolField> fields(ItemStack stack) {
        List<ToolField> fields = new ArrayList<>(super.fields(stack));
        fields.add(ToolField.bool("maceSkyfall", true));
        // The stored height is read back through ConfigurableItem.integer and passed to
        // MaceStrikes.skyfall.
        fields.add(ToolField.integer("skyfallHeight", 4, 16, 8));
        fields.add(ToolField.bool("maceMeteor", true));
        return fields;
    }

    /** A blow from a real fall past the smash threshold; elytra gliding doesn't count. */
    public static boolean canSmash(LivingEntity attacker) {
        // The comparison is strict, so a fall exactly at the threshold does not smash.
        return attacker.fallDistance > rules().smashThreshold() && !attacker.isFallFlying();
    }

    @Override
    public float getAttackDamageBonus(Entity target, float damageBase, DamageSource source) {
        float bonus = 0;

        if (source.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            ItemStack stack = player.getMainHandItem();
            // Only a hit made with this item in the main hand gets a bonus; any other stack falls
            // through to the inherited bonus.
            if (stack.getItem() == this) {
                // creative players don't need the tool to be powered
                boolean powered = player.getAbilities().instabuild || powered(stack);

                if (powered && canSmash(player)) {
                    double fall = player.fallDistance;
                    // Calling the enchantment helper with a base of 0 returns the enchantments'
                    // fall-based amount on its own, which is then multiplied by the fall distance
                    // and added to the rules' smash damage.
                    bonus = (float) (rules().smashDamage(fall)
                            + EnchantmentHelper.modifyFallBasedDamage(level, stack, target, source, 0.0F) * fall);
                } else if (powered && target instanceof LivingEntity mob
                        && player.onGround() && ConfigurableItem.flag(stack, "maceSkyfall")) {
                    // a sufficiently charged ground hit calls a skyfall onto the target
                    float charge = rules().sweepCharge();
                    // The threshold is attackDamage × (0.2 + 0.8c²). With c = 1 and an attack
                    // damage of 10, the hit needs at least 9.9999, and the 1.0E-4 margin absorbs
                    // float rounding.
                    if (damageBase >= attackDamage(stack) * (0.2 + 0.8 * charge * charge) - 1.0E-4) {
                        MaceStrikes.skyfall(player, mob, this, stack, ConfigurableItem.integer(stack, "skyfallHeight"));
                    }
                }
            }
        }

        // The inherited bonus is added whether or not a smash or skyfall applied.
        return bonus + super.getAttackDamageBonus(target, damageBase, source);
    }

    @Override
    public @Nullable DamageSource getItemDamageSource(LivingEntity attacker) {
        return canSmash(attacker) ? attacker.damageSources().mace(attacker) : super.getItemDamageSource(attacker);
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity victim, LivingEntity attacker) {
        if (canSmash(attacker) && attacker instanceof ServerPlayer player) {
            // This hook runs before postHurtEnemy resets the fall, so the full fall distance is
            // still available here.
            MaceStrikes.smashLanded(player, victim, attacker.fallDistance);
        }
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Each smash then needs a fresh fall before the next hit can smash.
        if (canSmash(attacker)) attacker.resetFallDistance();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Use passes when meteor is off, or when the player is on the ground, in water, riding, or
        // neither creative nor holding a powered tool.
        if (!ConfigurableItem.flag(stack, "maceMeteor") || player.onGround() || player.isInWater()
                || player.isPassenger() || !(player.getAbilities().instabuild
                        || powered(stack))) return InteractionResult.PASS;

        // On the client the meteor call is skipped, but the cooldown and SUCCESS still apply. On
        // the server, a failed meteor passes with no cooldown.
        if (player instanceof ServerPlayer serverPlayer
                && !MaceStrikes.meteor(serverPlayer, this, stack)) return InteractionResult.PASS;

        player.getCooldowns().addCooldown(stack, MaceStrikes.METEOR_COOLDOWN);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("info.draconicnext.mace_smash").withStyle(ChatFormatting.GRAY));
        if (ConfigurableItem.flag(stack, "maceSkyfall")) {
            tooltip.accept(Component.translatable("info.draconicnext.mace_skyfall").withStyle(ChatFormatting.GRAY));
        }
        if (ConfigurableItem.flag(stack, "maceMeteor")) {
            tooltip.accept(Component.translatable("info.draconicnext.mace_meteor").withStyle(ChatFormatting.GRAY));
        }
        // The inherited tooltip lines follow the mace's own lines.
        super.appendHoverText(stack, context, display, tooltip, flag);
    }
}

/*
 * Builds spear item properties and adds a lunge that dashes the player along their gaze. The
 * static builder attaches the spear data components, with tier 1 and up getting faster timings and
 * longer ranges. The lunge level is a configurable per-stack field capped by maxLunge. That cap
 * comes from the tool rules, using the tier and the stack's awakened marker component. The field
 * list, the lunge and the tooltip all clamp to that same cap. guardianSlain sets the marker, once
 * per stack, on a tier 1+ spear held in the main hand.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/**
 * The spears. Besides the vanilla spear components they can lunge, dashing the player along
 * their gaze. The highest lunge level depends on the tier and on whether the stack has been
 * awakened, a flag set on the stack when its holder slays the guardian.
 */
public class DraconicSpearItem extends ToolItem {

    public DraconicSpearItem(Properties properties, String id) {
        super(properties, id);
    }

    /**
     * The shared spear components. Tier 1 and up gets a quicker swing and a longer reach.
     */
    public static Item.Properties spear(Item.Properties properties, int tier) {
        // Every tier-dependent value hangs on this flag. For example, tier 0 gets a 21-tick stab
        // swing and ranges of 5.0 and 7.0, while tier 1 and up get 19 ticks and ranges of 5.5 and
        // 7.5.
        boolean brighter = tier >= 1;
        return properties
                .delayedHolderComponent(DataComponents.DAMAGE_TYPE, DamageTypes.SPEAR)
                .component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, brighter ? 6 : 8,
                        KineticWeapon.Condition.ofAttackerSpeed(brighter ? 60 : 50, brighter ? 8.0F : 9.0F),
                        KineticWeapon.Condition.ofAttackerSpeed(brighter ? 140 : 120, 5.1F),
                        KineticWeapon.Condition.ofRelativeSpeed(brighter ? 220 : 180, 4.2F),
                        0.38F, brighter ? 3.2F : 2.2F, Optional.of(SoundEvents.SPEAR_USE), Optional.of(SoundEvents.SPEAR_HIT)))
                .component(DataComponents.PIERCING_WEAPON,
                        new PiercingWeapon(true, false, Optional.of(SoundEvents.SPEAR_ATTACK), Optional.of(SoundEvents.SPEAR_HIT)))
                .component(DataComponents.ATTACK_RANGE, new AttackRange(2.0F, brighter ? 5.5F : 5.0F, 2.0F, brighter ? 7.5F : 7.0F, 0.125F, 0.5F))
                .component(DataComponents.MINIMUM_ATTACK_CHARGE, 1.0F)
                .component(DataComponents.SWING_ANIMATION, new SwingAnimation(SwingAnimationType.STAB, brighter ? 19 : 21))
                .component(DataComponents.USE_EFFECTS, new UseEffects(true, false, 1.0F));
    }

    /**
     * Only the presence of the component counts; its value is not read, and guardianSlain stores
     * Unit in it.
     */
    public static boolean awakened(ItemStack stack) {
        return stack.has(ToolsContent.get().lungeAwakened.get());
    }

    /**
     * The cap is read per stack, so two spears of the same tier can differ when only one is
     * awakened.
     */
    public int maxLunge(ItemStack stack) {
        return rules().maxLungeLevel(tier(), awakened(stack));
    }

    @Override
    public List<ToolField> fields(ItemStack stack) {
        List<ToolField> fields = new ArrayList<>(super.fields(stack));
        // The upper bound is recomputed on every call, so awakening a stack raises the range it
        // offers without touching the stored value.
        fields.add(ToolField.integer("lungeLevel", 0, maxLunge(stack), 1));
        return fields;
    }

    //---- The spear's use ----

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour at 20 ticks per second, so in practice the use lasts until the
        // player releases it.
        return 72000;
    }

    //---- The lunge ----

    public void lunge(ServerPlayer player, ItemStack stack) {
        // A stored level above the current cap is lowered to the cap: a stored 5 with a cap of 3
        // lunges at level 3.
        int level = Math.min(ConfigurableItem.integer(stack, "lungeLevel"), maxLunge(stack));
        // Level 0 means the lunge is switched off. Riding, elytra flight and swimming also block
        // it.
        if (level <= 0 || player.isPassenger() || player.isFallFlying() || player.isInWater())
            return;
        boolean creative = player.getAbilities().instabuild;
        // Creative players skip both the food check and the energy check. Others need at least
        // lungeMinFood for this tier and level, and a powered stack.
        if (!creative && (player.getFoodData().getFoodLevel() < rules().lungeMinFood(tier(), level) || !powered(stack)))
            return;

        // Along the eye line, with the vertical part of the gaze flattened: a lunge is a dash.
        Vec3 look = player.getLookAngle();
        Vec3 dash = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves almost no horizontal part, and normalising it would
        // give a meaningless direction. A squared length under 1.0E-4 means a horizontal length
        // under 0.01.
        if (dash.lengthSqr() < 1.0E-4)
            return;
        // The horizontal direction is scaled to the level's impulse, then the level's vertical
        // lift is added on top.
        Vec3 impulse = dash.normalize().scale(rules().lungeImpulse(level)).add(0.0D, rules().lungeLift(level), 0.0D);

        player.addDeltaMovement(impulse);
        // These flags mark the velocity change so it reaches the client, which moves the player.
        player.hurtMarked = true;
        player.needsSync = true;
        // Grace time after the impulse; from level four on, its fall damage is ignored as well.
        player.applyPostImpulseGraceTime(level >= 4 ? 30 : 10);
        // From level four, fall damage from this impulse is ignored, measured from the position
        // where the lunge starts.
        if (level >= 4)
            player.setIgnoreFallDamageFromCurrentImpulse(true, player.position());

        if (!creative) {
            player.causeFoodExhaustion(rules().lungeExhaustion(tier(), level));
            // The energy cost grows linearly with level: level 3 costs 48 times operationCost.
            spend(stack, operationCost() * 16L * level);
        }

        ServerLevel world = player.level();
        // Levels 3 and above share the LUNGE_3 sound.
        Holder<SoundEvent> roar = switch (Math.min(level, 3)) {
            case 1 -> SoundEvents.LUNGE_1;
            case 2 -> SoundEvents.LUNGE_2;
            default -> SoundEvents.LUNGE_3;
        };
        // A null player plays the sound for everyone nearby, including the lunging player.
        world.playSound(null, player.getX(), player.getY(), player.getZ(), roar, player.getSoundSource(), 1.0F, 1.0F);
        // Level four and up add a fire-charge sound and two particle bursts, centred 0.9 blocks
        // above the player's feet.
        if (level >= 4) {
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9F, 0.6F);
            Vec3 flame = player.position().add(0.0D, 0.9D, 0.0D);
            world.sendParticles(CustomParticleOptions.plasma(0, 0.85F, 0.0F, 1.3F, -34258), true, false,
                    flame.x, flame.y, flame.z, 18, 0.35D, 0.5D, 0.35D, 0.06D);
            world.sendParticles(CustomParticleOptions.plasma(1, 0.9F, 0.0F, 1.2F), true, false,
                    flame.x, flame.y, flame.z, 14, 0.2D, 0.3D, 0.2D, 0.25D);
        }
    }

    //---- The guardian's gift ----

    public static void guardianSlain(Player killer) {
        // Only the main hand is checked, so a spear held in the off hand is never awakened.
        ItemStack held = killer.getMainHandItem();
        // Other items, tier 0 spears and stacks that are already awakened return early, so the
        // message and sound play at most once per stack.
        if (!(held.getItem() instanceof DraconicSpearItem spear) || spear.tier() < 1 || awakened(held))
            return;
        held.set(ToolsContent.get().lungeAwakened.get(), Unit.INSTANCE);
        killer.sendSystemMessage(Component.translatable("message.draconicnext.lunge_awakened").withStyle(ChatFormatting.GOLD));
        killer.level().playSound(null, killer.getX(), killer.getY(), killer.getZ(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    //---- Tooltip ----

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
        // This uses the same clamp as lunge, so the tooltip shows the level a lunge would actually
        // use. Zero shows as off.
        int level = Math.min(ConfigurableItem.integer(stack, "lungeLevel"), maxLunge(stack));
        adder.accept(Component
                .translatable("info.draconicnext.lunge", level <= 0 ? Component.translatable("options.off")
                        : Component.translatable("enchantment.level." + level))
                .withStyle(ChatFormatting.GRAY));
        if (awakened(stack))
            adder.accept(Component.translatable("info.draconicnext.lunge_awakened").withStyle(ChatFormatting.GOLD));
        // The tooltip lines from super follow the spear's own lines.
        super.appendHoverText(stack, context, display, adder, flag);
    }
}

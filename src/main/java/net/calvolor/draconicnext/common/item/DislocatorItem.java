/*
 * Stores a destination on an item stack and moves entities to it, paying with the stack's
 * durability as charges and the user's health as strain. Sneak-use stores the user's current
 * position once, and plain use sends the user themself through dislocate. dislocate runs a fixed
 * order: it looks up the destination, checks whether the target may be sent, works out the cost
 * (free with the instabuild ability), checks for a shortfall, calls the beforeTravel hook,
 * travels, and only then pays, so a failed trip costs nothing. Each step is a protected or public
 * method that subclasses can override.
 */
package net.calvolor.draconicnext.common.item;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.DraconicNext;

public class DislocatorItem extends Item {
    public DislocatorItem(Properties props) { super(props); }

    protected static TransportRules rules() { return DraconicNext.core().transportRules(); }

    /**
     * Binds only an unbound stack. If a destination is already stored it keeps it and returns
     * false, and use turns that result into the "already bound" message.
     */
    public boolean bind(ItemStack held, Player player) {
        if (held.has(DraconicNext.content().dislocatorDestination.get())) return false;
        held.set(DraconicNext.content().dislocatorDestination.get(), here(player));
        return true;
    }

    /**
     * Stores dimension, position and yaw unchanged, but clamps pitch to -90..90, so a pitch of 95
     * is saved as 90.
     */
    public static DislocatorDestination here(Entity entity) {
        return new DislocatorDestination(entity.level().dimension(),
                entity.getX(), entity.getY(), entity.getZ(),
                entity.getYRot(), Mth.clamp(entity.getXRot(), -90F, 90F));
    }

    /**
     * Acts only for a ServerPlayer, so on the client it does nothing yet still returns SUCCESS.
     * Sneaking binds the stack; otherwise the user dislocates themself with sounds on.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer user) {
            ItemStack held = player.getItemInHand(hand);
            // The true flag shows the message as an action-bar overlay rather than in chat.
            if (player.isShiftKeyDown()) user.sendSystemMessage(
                    Component.translatable(bind(held, player) ? "message.draconicnext.dislocator_bound" : "message.draconicnext.dislocator_already_bound"),
                    true);
            else dislocate(held, user, user, hand, TransportRules.Use.SELF, true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * intoPortal is not read here. The use is SELF when the target is the user and SEND otherwise,
     * and feedback sounds are always on.
     */
    public Entity teleport(ItemStack held, ServerPlayer user, Entity target, InteractionHand hand, boolean intoPortal) {
        return dislocate(held, user, target, hand, target == user ? TransportRules.Use.SELF : TransportRules.Use.SEND, true);
    }

    /**
     * Returns the entity that arrived, which may be a different instance after a dimension change,
     * or null on any refusal. user may be null: then no messages are sent and no health is taken.
     */
    public Entity dislocate(ItemStack held, ServerPlayer user, Entity traveller, InteractionHand hand, TransportRules.Use use, boolean feedback) {
        DislocatorDestination destination = destination(held, user, traveller);
        if (destination == null) {
            if (user != null) notFound(held, user);
            return null;
        }
        // Only SEND is filtered by canSend, so SELF and PORTAL trips accept any traveller.
        if (use == TransportRules.Use.SEND && !canSend(user, traveller)) return null;
        // A waived trip still passes through shortfall with the FREE cost, so the rules still get
        // to judge it.
        TransportRules.TripCost cost = waived(user) ? TransportRules.TripCost.FREE : cost(held, user, traveller, destination, use);
        Component shortfall = shortfall(held, user, use, cost);
        if (shortfall != null) {
            tell(user, shortfall.copy().withStyle(ChatFormatting.RED));
            return null;
        }
        // Payment comes after a successful travel, so a refused or failed teleport costs neither
        // charges nor health.
        beforeTravel(held, traveller);
        Entity arrived = travel(traveller, destination, feedback);
        if (arrived == null) {
            tell(user, Component.translatable("message.draconicnext.dislocator_travel_failed"));
            return null;
        }
        pay(held, user, hand, use, cost);
        return arrived;
    }

    /**
     * level and pos are unused. The stack is ready when it is bound and its remaining durability
     * covers a zero-distance, same-dimension PORTAL trip.
     */
    public boolean portalReady(ItemStack held, ServerLevel level, BlockPos pos) {
        return hasTarget(held) && rules().canSpendCharges(TransportRules.Use.PORTAL,
                held.getMaxDamage() - held.getDamageValue(),
                rules().basicTrip(TransportRules.Use.PORTAL, 0, false).charges());
    }

    private static boolean waived(ServerPlayer user) {
        return user != null && user.getAbilities().instabuild;
    }

    /**
     * Cross-dimension trips measure 0, leaving their price to the crossesDimension flag. Otherwise
     * it is straight-line distance, e.g. from (0,64,0) to (3,68,0) it is 5.
     */
    protected static double distance(Entity traveller, DislocatorDestination destination) {
        if (traveller.level().dimension() != destination.dimension()) return 0;
        return Math.sqrt(traveller.distanceToSqr(destination.x(), destination.y(), destination.z()));
    }

    protected static boolean crossesDimension(Entity traveller, DislocatorDestination destination) {
        return traveller.level().dimension() != destination.dimension();
    }

    /**
     * user and traveller are ignored here and kept only for overrides. Returns null when the stack
     * holds no destination.
     */
    public DislocatorDestination destination(ItemStack held, ServerPlayer user, Entity traveller) {
        return held.get(DraconicNext.content().dislocatorDestination.get());
    }

    public boolean hasTarget(ItemStack held) {
        return held.has(DraconicNext.content().dislocatorDestination.get());
    }

    /**
     * Allows any Mob except the Ender Dragon and the Wither. Players and other non-mob entities
     * fail, and dislocate then returns null without sending a message.
     */
    protected boolean canSend(ServerPlayer user, Entity traveller) {
        return traveller instanceof Mob && !(traveller instanceof EnderDragon) && !(traveller instanceof WitherBoss);
    }

    protected TransportRules.TripCost cost(ItemStack held, ServerPlayer user, Entity traveller, DislocatorDestination destination, TransportRules.Use use) {
        return rules().basicTrip(use, distance(traveller, destination), crossesDimension(traveller, destination));
    }

    /**
     * Returns the first failing reason, checking charges before health, or null when the trip may
     * go ahead. Charge is remaining durability, e.g. a max of 64 with 10 damage gives 54.
     */
    protected Component shortfall(ItemStack held, ServerPlayer user, TransportRules.Use use, TransportRules.TripCost cost) {
        int charge = held.getMaxDamage() - held.getDamageValue();
        if (!rules().canSpendCharges(use, charge, cost.charges()))
            return Component.translatable(use == TransportRules.Use.SELF || use == TransportRules.Use.SEND ? "message.draconicnext.dislocator_drained" : "message.draconicnext.dislocator_needs_recharge");
        // Strain is checked only when there is a user whose health can pay it.
        if (user != null && !rules().canBearStrain(user.getHealth(), cost.strain())) return Component.translatable("message.draconicnext.dislocator_too_weak");
        return null;
    }

    protected void pay(ItemStack held, ServerPlayer user, InteractionHand hand, TransportRules.Use use, TransportRules.TripCost cost) {
        // Health is taken before the charge check below, so strain is paid even on a trip that
        // costs zero charges.
        if (cost.strain() > 0 && user != null) user.setHealth(user.getHealth() - cost.strain());
        if (cost.charges() <= 0) return;
        // Hand-held SELF or SEND use goes through hurtAndBreak, which can break the stack. Every
        // other path caps damage at max-1, leaving at least one charge, e.g. max 64, damage 60 and
        // cost 10 give 63.
        if (user != null && hand != null && (use == TransportRules.Use.SELF || use == TransportRules.Use.SEND)) held.hurtAndBreak(cost.charges(), user, hand);
        else held.setDamageValue(Math.min(held.getMaxDamage() - 1, held.getDamageValue() + cost.charges()));
    }

    protected void notFound(ItemStack held, ServerPlayer user) {
        tell(user, Component.translatable("message.draconicnext.dislocator_unbound"));
    }

    public static void tell(Player user, Component message) {
        // Sends only to a server player with a live connection; null or non-server players are
        // skipped.
        if (user instanceof ServerPlayer real && real.connection != null) real.sendSystemMessage(message, true);
    }

    protected void beforeTravel(ItemStack held, Entity traveller) {}

    /**
     * Returns null without moving in these cases: there is no server or no target level,
     * canTeleport refuses the change, or the block position lies outside the world border or build
     * height.
     */
    public static Entity travel(Entity traveller, DislocatorDestination destination, boolean feedback) {
        MinecraftServer server = traveller.level().getServer();
        ServerLevel level = server == null ? null : server.getLevel(destination.dimension());
        BlockPos pos = BlockPos.containing(destination.x(), destination.y(), destination.z());
        if (level == null || !traveller.canTeleport(traveller.level(), level) ||
                !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) return null;
        // The source level and position are captured before teleporting because the moved entity
        // can end up in the target level.
        ServerLevel source = (ServerLevel) traveller.level();
        Vec3 from = traveller.position();
        // Arrives with zero velocity and no post-transition action, facing the stored yaw and
        // pitch.
        Entity moved = traveller.teleport(new TeleportTransition(level,
                new Vec3(destination.x(), destination.y(), destination.z()),
                Vec3.ZERO, destination.yaw(), destination.pitch(), TeleportTransition.DO_NOTHING));
        if (moved == null) return null;
        // Clears fall distance built up before the jump so it can't cause damage on arrival.
        moved.resetFallDistance();
        if (feedback) {
            SoundEvent sound = DraconicNext.content().portalSound.get();
            // Departure pitch varies randomly between 0.9 and 1.1; arrival pitch is fixed at 1.1.
            source.playSound(null, from.x, from.y, from.z, sound, SoundSource.PLAYERS, 0.15F, 0.9F + source.getRandom().nextFloat() * 0.2F);
            level.playSound(null, moved.getX(), moved.getY(), moved.getZ(), sound, SoundSource.PLAYERS, 0.15F, 1.1F);
        }
        return moved;
    }

    public void appendHoverText(ItemStack held, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        DislocatorDestination destination = held.get(DraconicNext.content().dislocatorDestination.get());
        if (destination == null) tooltip.accept(Component.translatable("message.draconicnext.dislocator_bind_hint"));
        else tooltip.accept(Component.literal(String.format(Locale.ROOT, "%s: %.1f, %.1f, %.1f",
                destination.dimension().identifier(), destination.x(), destination.y(), destination.z())).withStyle(ChatFormatting.GOLD));
        // Charges are shown as remaining/max durability.
        tooltip.accept(Component.translatable("message.draconicnext.dislocator_charges",
                held.getMaxDamage() - held.getDamageValue(), held.getMaxDamage()).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("message.draconicnext.dislocator_cost").withStyle(ChatFormatting.DARK_GRAY));
    }
}

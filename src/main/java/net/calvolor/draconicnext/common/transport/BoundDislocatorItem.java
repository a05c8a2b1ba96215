/*
 * Implements the bound dislocator, whose target is either a linked player or the partner half of a
 * pair, on top of `DislocatorItem`'s trip hooks. While a half is carried, `inventoryTick`
 * periodically records the carrier in `BoundLinkData` under the half's pair id, and `storedAt`
 * records a block position when a half is put away. `resolve` later reads the partner's record to
 * pick the arrival point and drops a carrier record that is no longer true. Trips cost only a
 * cooldown: `cost` sets it, `shortfall` checks it and `pay` applies it, and portal uses skip the
 * cooldown.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.common.item.DislocatorItem;

/**
 * Dislocator bound either to a player or to the other half of a pair. The
 * server resolves the partner half by the player carrying it or by the
 * receptacle/container it is stored in.
 */
public final class BoundDislocatorItem extends DislocatorItem {

    /**
     * Distance in blocks in front of a target player where `facing` tries to place the traveller.
     */
    private static final double FACE_TO_FACE = 1.5D;

    public BoundDislocatorItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns the link component only for this item type. Any other stack gives null, so `pairId`
     * and `contains` treat it as unlinked.
     */
    public static BoundLink link(ItemStack stack) {
        return stack.getItem() instanceof BoundDislocatorItem ? stack.get(TransportContent.get().boundLink.get()) : null;
    }

    /** The server's cache/data key this pair shares, or null for player links. */
    public static String pairId(ItemStack stack) {
        BoundLink link = link(stack);
        return link == null || link.isPlayer() ? null : link.linkId();
    }

    // ---- server carry tracking ----------------------------------

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        if (entity instanceof ServerPlayer player && entity.tickCount % rules().boundReportInterval() == 0) {
            report(level, player, stack);
        }
    }

    /**
     * Player links have no pair id, so only pair halves are recorded, with the carrier's UUID,
     * dimension and block position.
     */
    private static void report(ServerLevel level, ServerPlayer player, ItemStack stack) {
        String id = pairId(stack);
        if (id != null) {
            BoundLinkData.get(level.getServer()).carriedBy(id, player.getUUID(), player.level().dimension(), player.blockPosition());
        }
    }

    // ---- aiming at the partner ----------------------------------

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack stack = player.getItemInHand(hand);
            BoundLink link = link(stack);
            if (link != null && link.isPlayer() && link.key().equals(player.getUUID())) {
                serverPlayer.sendSystemMessage(Component.translatable("info.de.bound_dislocator.bound_to_self"), true);
            } else {
                dislocate(stack, serverPlayer, serverPlayer, hand, TransportRules.Use.SELF, true);
            }
        }
        return InteractionResult.SUCCESS;
    }

    // ---- overrides ----------------------------------------------

    @Override
    public boolean bind(ItemStack stack, Player player) {
        return false; // bound items never rebind
    }

    @Override
    public boolean hasTarget(ItemStack stack) {
        // Any link counts as a target. Whether the partner can actually be found is left to
        // `destination`.
        return link(stack) != null;
    }

    @Override
    public boolean portalReady(ItemStack stack, ServerLevel level, BlockPos origin) {
        // Readiness needs only a link; the partner is not looked up when the portal is checked.
        return hasTarget(stack);
    }

    @Override
    public DislocatorDestination destination(ItemStack stack, ServerPlayer user, Entity traveller) {
        BoundLink link = link(stack);
        MinecraftServer server = traveller.level().getServer();
        // Null when there is no link or the level gives no server.
        return link == null || server == null ? null : resolve(server, link, traveller);
    }

    @Override
    protected TransportRules.TripCost cost(ItemStack stack, ServerPlayer user, Entity traveller, DislocatorDestination destination, TransportRules.Use use) {
        // Both fuel-like values are zero; only the cooldown varies, chosen by `boundCooldown` from
        // whether this is a player link and whether the trip crosses dimensions.
        BoundLink link = link(stack);
        return new TransportRules.TripCost(0, 0F,
                rules().boundCooldown(link != null && link.isPlayer(), crossesDimension(traveller, destination)));
    }

    @Override
    protected Component shortfall(ItemStack stack, ServerPlayer user, TransportRules.Use use, TransportRules.TripCost cost) {
        // Blocks a trip only while this stack is on cooldown. Portal uses and a null user are
        // never blocked, which matches `pay` skipping them.
        return user != null && use != TransportRules.Use.PORTAL && user.getCooldowns().isOnCooldown(stack)
                ? Component.translatable("info.de.bound_dislocator.recharging") : null;
    }

    @Override
    protected void pay(ItemStack stack, ServerPlayer user, InteractionHand hand, TransportRules.Use use, TransportRules.TripCost cost) {
        if (user == null || use == TransportRules.Use.PORTAL) {
            return;
        }
        if (cost.cooldown() > 0) {
            user.getCooldowns().addCooldown(stack, cost.cooldown());
        }
        // Refresh the carry report immediately on a self use so the recorded
        // location follows the user without waiting for the next report tick.
        if (use == TransportRules.Use.SELF && user.level() instanceof ServerLevel level) {
            report(level, user, stack);
        }
    }

    @Override
    protected void notFound(ItemStack stack, ServerPlayer user) {
        // The cast selects the public static overload taking `Player`, instead of calling this
        // method again.
        notFound(stack, (Player) user);
    }

    @Override
    protected void beforeTravel(ItemStack stack, Entity entity) {
        BoundLink link = link(stack);
        MinecraftServer server = entity.level().getServer();
        if (link == null || server == null) {
            return;
        }
        // Let a receptacle holding the partner know the entity is on its way.
        notifyArriving(server, link, entity);
    }

    // ---- resolution ---------------------------------------------

    public static void notFound(ItemStack stack, Player player) {
        // The message depends on the link kind: a missing player or a missing pair half.
        BoundLink link = link(stack);
        tell(player, Component.translatable(link != null && link.isPlayer()
                ? "info.de.bound_dislocator.cant_find_player"
                : "info.de.bound_dislocator.cant_find_target").withStyle(ChatFormatting.RED));
    }

    /** Resolve a link to its partner's current place, or null if it's gone. */
    public static DislocatorDestination resolve(MinecraftServer server, BoundLink link, Entity traveller) {
        // For a player link, the target must be online and must not be the traveller. For a pair,
        // the partner's saved record decides between a carrier and a block.
        if (link.isPlayer()) {
            ServerPlayer target = server.getPlayerList().getPlayer(link.key());
            return target == null || target == traveller ? null : facing(target, traveller);
        }
        String partner = link.partnerId();
        BoundLinkData data = BoundLinkData.get(server);
        BoundLinkData.Holder holder = data.get(partner);
        if (holder == null) {
            return null;
        }

        // If the carrier is offline or no longer holds the partner, the record is deleted, so
        // later lookups stop at the missing holder.
        if (holder.player().isPresent()) {
            ServerPlayer carrier = server.getPlayerList().getPlayer(holder.player().get());
            if (carrier != null && carries(carrier, partner)) {
                return carrier == traveller ? null : facing(carrier, traveller);
            }
            data.remove(partner); // the recorded carrier no longer holds it
            return null;
        }

        // Unloaded positions give null without loading the chunk, and the record is kept.
        ServerLevel level = server.getLevel(holder.dimension());
        if (level == null || !level.isLoaded(holder.pos())) {
            return null;
        }
        BlockPos pos = holder.pos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof DislocatorReceptacleBlockEntity receptacle) {
            // The receptacle chooses the arrival block. The traveller lands at its horizontal
            // centre, 0.05 above its base.
            BlockPos arrival = receptacle.arrivalPos(partner);
            return arrival == null ? null : at(holder.dimension(),
                    arrival.getX() + 0.5D, arrival.getY() + 0.05D, arrival.getZ() + 0.5D, traveller.getYRot(), traveller.getXRot());
        }
        // A plain container must still hold the partner; the traveller then lands centred on top
        // of the block. Any other block entity gives null.
        if (blockEntity instanceof Container container && contains(container, partner)) {
            return at(holder.dimension(), pos.getX() + 0.5D, pos.getY() + 1D, pos.getZ() + 0.5D, traveller.getYRot(), traveller.getXRot());
        }
        return null;
    }

    /**
     * At yaw 0 the offset is (0, 0, 1) times 1.5, so the spot is 1.5 blocks along +Z from the
     * target. The traveller is turned to yaw 180, facing back at the target, with level pitch. The
     * spot is used only if the traveller's box fits there without collision and it lies inside the
     * world border.
     */
    private static DislocatorDestination facing(ServerPlayer target, Entity traveller) {
        float yaw = target.getYRot();
        Vec3 ahead = new Vec3(-Mth.sin(yaw * Mth.DEG_TO_RAD), 0.0D, Mth.cos(yaw * Mth.DEG_TO_RAD))
                .scale(FACE_TO_FACE).add(target.position());
        AABB box = traveller.getDimensions(traveller.getPose()).makeBoundingBox(ahead);
        if (target.level().noCollision(box) && target.level().getWorldBorder().isWithinBounds(BlockPos.containing(ahead))) {
            return at(target.level().dimension(), ahead.x, ahead.y, ahead.z, Mth.wrapDegrees(yaw + 180F), 0F);
        }
        // No room in front of the target: land on the target, keeping the traveller's rotation.
        return at(target.level().dimension(), target.getX(), target.getY(), target.getZ(), traveller.getYRot(), traveller.getXRot());
    }

    // ---- world-interaction hooks --------------------------------

    /** Tells the receptacle storing the partner half, if any, that the entity is arriving. */
    public static void notifyArriving(MinecraftServer server, BoundLink link, Entity entity) {
        // Only a pair half stored at a block is notified, and only when its chunk is loaded and
        // the block there is a receptacle.
        if (link.isPlayer()) {
            return;
        }
        BoundLinkData.Holder holder = BoundLinkData.get(server).get(link.partnerId());
        if (holder == null || holder.player().isPresent()) {
            return;
        }
        ServerLevel level = server.getLevel(holder.dimension());
        if (level != null && level.isLoaded(holder.pos())
                && level.getBlockEntity(holder.pos()) instanceof DislocatorReceptacleBlockEntity receptacle) {
            receptacle.entityArriving(entity);
        }
    }

    public static boolean carries(Player player, String linkId) {
        return contains(player.getInventory(), linkId);
    }

    /**
     * Scans every slot in order and stops at the first stack whose pair id equals `linkId`.
     * Player-link stacks have no pair id and never match.
     */
    public static boolean contains(Container container, String linkId) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (linkId.equals(pairId(container.getItem(slot)))) {
                return true;
            }
        }
        return false;
    }

    /** Records that the stack's pair half is stored in the container at the given position. */
    public static void storedAt(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Stacks without a pair id, such as player links, are not recorded.
        String id = pairId(stack);
        if (id != null) {
            BoundLinkData.get(level.getServer()).storedAt(id, level.dimension(), pos);
        }
    }

    /**
     * Pitch is clamped to the range -90 to 90. Position and yaw are passed through unchanged.
     */
    private static DislocatorDestination at(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
        return new DislocatorDestination(dimension, x, y, z, yaw, Mth.clamp(pitch, -90F, 90F));
    }

    // ---- tooltip -------------------------------------------------

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Three cases: no link shows an invalid line, a player link shows the player's name, and a
        // pair half shows its upper-cased label followed by the partner's location from
        // `BoundLinkCache`.
        BoundLink link = link(stack);
        if (link == null) {
            tooltip.accept(Component.translatable("info.de.bound_dislocator.invalid").withStyle(ChatFormatting.RED));
        } else if (link.isPlayer()) {
            tooltip.accept(Component.translatable("info.de.bound_dislocator.player_link").append(": " + link.playerName()).withStyle(ChatFormatting.BLUE));
        } else {
            tooltip.accept(Component.translatable("info.de.bound_dislocator.half", String.valueOf(Character.toUpperCase(link.pair().label()))).withStyle(ChatFormatting.GRAY));
            tooltip.accept(BoundLinkCache.describe(link.partnerId()));
        }
    }
}

/*
 * Implements the advanced dislocator on top of DislocatorItem's travel flow by supplying its
 * destination, consent rule, fuel cost, payment and readiness from the AdvancedDislocatorData
 * stored on the stack. The data component is read through data and replaced through setData, and
 * the destination-facing hooks read the current selection, so changing the selection changes where
 * the next trip goes. Trip fuel comes from rules().advancedTripFuel in cost, portalReady and
 * selectedCost alike; shortfall checks the stored fuel against it and pay deducts it. The static
 * openScreen hook ties item use to the client screen.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.common.item.DislocatorItem;

/** Dislocator holding a list of named destinations and its own fuel. Use
 *  travels to the selected destination; sneak-use, or use with nothing
 *  selected, opens the configuration screen. No target binding. */
public final class AdvancedDislocatorItem extends DislocatorItem {

    /** Client hook that opens the advanced dislocator screen; a no-op by
     *  default. */
    public static volatile Runnable openScreen = () -> {};

    public AdvancedDislocatorItem(Properties properties) {
        super(properties);
    }

    public static AdvancedDislocatorData data(ItemStack stack) {
        // A stack without the component reads as EMPTY: no destinations and no fuel.
        return stack.getOrDefault(TransportContent.get().advancedData.get(),
                AdvancedDislocatorData.EMPTY);
    }

    public static void setData(ItemStack stack, AdvancedDislocatorData data) {
        stack.set(TransportContent.get().advancedData.get(), data);
    }

    /** The advanced dislocator in either hand, or empty. */
    public static ItemStack held(Player player) {
        // InteractionHand.values lists the main hand before the off hand, so a dislocator in the
        // main hand wins.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof AdvancedDislocatorItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** The hand holding the advanced dislocator: the main hand if it holds
     *  one, otherwise the off hand. */
    public static InteractionHand heldHand(Player player) {
        // Returns the off hand whenever the main hand lacks one, without checking the off hand
        // itself.
        return player.getMainHandItem().getItem() instanceof AdvancedDislocatorItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use or an empty selection opens the configuration GUI; otherwise
        // use travels to the selection.
        if (player.isShiftKeyDown() || data(stack).selectedEntry() == null) {
            // Only the client opens the screen; both sides return SUCCESS.
            if (level.isClientSide()) openScreen.run();
            return InteractionResult.SUCCESS;
        }
        // Travel runs only on the server, where the player is a ServerPlayer, and it sends the
        // user as the traveller.
        if (player instanceof ServerPlayer userPlayer)
            dislocate(stack, userPlayer, userPlayer, hand, TransportRules.Use.SELF, true);
        return InteractionResult.SUCCESS;
    }

    /** Never binds to a target from the world. */
    @Override
    public boolean bind(ItemStack stack, Player player) {
        return false;
    }

    @Override
    public boolean hasTarget(ItemStack stack) {
        return data(stack).selectedEntry() != null;
    }

    @Override
    public DislocatorDestination destination(ItemStack stack, ServerPlayer user, Entity traveller) {
        AdvancedDislocatorData.Entry entry = data(stack).selectedEntry();
        return entry == null ? null : entry.destination();
    }

    @Override
    protected boolean canSend(ServerPlayer user, Entity traveller) {
        // Sending a player needs their consent, given by sneaking.
        if (traveller instanceof Player player) {
            // The user is told about consent only when the target isn't sneaking; a sneaking
            // target is accepted without a message.
            if (!player.isShiftKeyDown())
                tell(user, Component.translatable("msg.teleporterPlayerConsent.txt"));
            return player.isShiftKeyDown();
        }
        return super.canSend(user, traveller);
    }

    @Override
    protected TransportRules.TripCost cost(ItemStack stack, ServerPlayer user, Entity traveller,
            DislocatorDestination destination, TransportRules.Use use) {
        // The player-sending rate applies only to SEND uses with a Player traveller. The trip's
        // other two cost parts are zero.
        boolean sendingPlayer = use == TransportRules.Use.SEND && traveller instanceof Player;
        return new TransportRules.TripCost(rules().advancedTripFuel(
                distance(traveller, destination), crossesDimension(traveller, destination),
                sendingPlayer), 0F, 0);
    }

    @Override
    protected Component shortfall(ItemStack stack, ServerPlayer user, TransportRules.Use use,
            TransportRules.TripCost cost) {
        // Null means the trip is affordable; fuel equal to the charges is enough.
        return data(stack).fuel() >= cost.charges()
                ? null : Component.translatable("msg.teleporterOutOfFuel.txt");
    }

    @Override
    protected void pay(ItemStack stack, ServerPlayer user, InteractionHand hand,
            TransportRules.Use use, TransportRules.TripCost cost) {
        AdvancedDislocatorData data = data(stack);
        // Fuel is clamped at zero, so fuel 10 with a cost of 4 leaves 6.
        setData(stack, data.withFuel(Math.max(0, data.fuel() - cost.charges())));
    }

    @Override
    protected void notFound(ItemStack stack, ServerPlayer user) {
        tell(user, Component.translatable("message.draconicnext.dislocator_no_destination"));
    }

    /** Ready when a destination is selected and the stored fuel covers the
     *  trip from the hub. */
    @Override
    public boolean portalReady(ItemStack stack, ServerLevel level, BlockPos hub) {
        AdvancedDislocatorData.Entry entry = data(stack).selectedEntry();
        if (entry == null) return false;
        DislocatorDestination dest = entry.destination();
        // Across dimensions the distance counts as 0, leaving the cost to the crossing flag.
        // Within one dimension the distance runs from the hub block's centre, so a hub at (0, 64,
        // 0) and a destination at (3.5, 64.5, 4.5) give 5.
        boolean crossing = level.dimension() != dest.dimension();
        double distance = crossing ? 0 : Math.sqrt(Vec3.atCenterOf(hub)
                .distanceToSqr(dest.x(), dest.y(), dest.z()));
        // Priced with sendingPlayer false, as selectedCost also does.
        return data(stack).fuel()
                >= rules().advancedTripFuel(distance, crossing, false);
    }

    /** Fuel the trip to the selected destination would cost from
     *  {@code from}; 0 with no selection. */
    public static int selectedCost(ItemStack stack, Entity from) {
        AdvancedDislocatorData.Entry entry = data(stack).selectedEntry();
        if (entry == null) return 0;
        // Distance and dimension crossing are measured from the given entity.
        return rules().advancedTripFuel(distance(from, entry.destination()),
                crossesDimension(from, entry.destination()), false);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            TooltipDisplay display, Consumer<Component> tooltip,
            TooltipFlag flag) {
        AdvancedDislocatorData data = data(stack);
        AdvancedDislocatorData.Entry selected = data.selectedEntry();
        if (selected != null)
            tooltip.accept(Component.literal(selected.name()).withStyle(ChatFormatting.GOLD));
        // Fuel shows as a count out of MAX_FUEL, for example 120 / 512.
        tooltip.accept(Component.translatable("info.teleporterInfFuel.txt")
                .append(" " + data.fuel() + " / " + AdvancedDislocatorData.MAX_FUEL)
                .withStyle(ChatFormatting.WHITE));
        tooltip.accept(Component.translatable("info.teleporterInfGUI.txt")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("info.teleporterInfScroll.txt")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}

/*
 * Implements a held item that, once switched on, keeps pulling nearby dropped items and experience
 * orbs toward the player carrying it, and can charge stored energy for each entity it moves. Its
 * numbers come from a tier profile looked up on each call. Its on/off flag, filter and energy live
 * in stack components rather than fields, so every method reads and writes the stack directly.
 * Right-click toggles the magnet or edits its filter, and inventoryTick drives pulse, which picks
 * candidates through eligible, steps them with glide, then debits the battery once. The energy
 * view wraps the same component so outside code can charge or drain it.
 */
package net.calvolor.draconicnext.common.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.transport.MagnetFilter;
import net.calvolor.draconicnext.common.transport.TransportContent;

/**
 * A player-held remote mover, in a basic and an advanced tier.
 */
public final class MagnetItem extends Item implements EnergyItem {
    /**
     * Item tag whose members eligible never pulls, whatever the filter says.
     */
    public static final TagKey<Item> BLACKLIST = TagKey.create(
            Registries.ITEM, DraconicNext.id("magnet_blacklist"));

    /**
     * Picks the basic or advanced tier profile; it is the only per-instance state.
     */
    private final boolean advanced;

    public MagnetItem(Properties properties, boolean advanced) {
        super(properties);
        this.advanced = advanced;
    }

    /**
     * The tuning this magnet moves by, resolved fresh on every call.
     */
    public TransportRules.MagnetProfile profile() {
        // Nothing is cached, so changed rules apply on the next call; pulse and the tooltip take
        // one local copy so their numbers stay consistent within a single run.
        return DraconicNext.core().transportRules().magnet(advanced);
    }

    public static boolean enabled(ItemStack stack) {
        // A missing component counts as off, so a fresh stack starts disabled.
        return stack.getOrDefault(DraconicNext.content().magnetEnabled.get(), false);
    }

    /** The persistent filter, or {@link MagnetFilter#EMPTY} when none is stored. */
    public static MagnetFilter filter(ItemStack stack) {
        return stack.getOrDefault(TransportContent.get().magnetFilter.get(), MagnetFilter.EMPTY);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint mirrors the on/off flag.
        return enabled(stack);
    }

    // ===== use =====

    /**
     * Right-click toggles; sneaking edits the filter from the item in the
     * <em>other</em> hand, and an empty other hand flips allow/deny.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; every edit to the stack happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);

        if (!player.isShiftKeyDown()) {
            boolean now = !enabled(stack);
            stack.set(DraconicNext.content().magnetEnabled.get(), now);
            player.sendOverlayMessage(Component.translatable(
                    "chat.item_dislocator_" + (now ? "activate" : "deactivate") + ".msg"));
            return InteractionResult.SUCCESS;
        }

        // The opposite hand is chosen, so the magnet works from either hand.
        ItemStack other = player.getItemInHand(
                hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        MagnetFilter current = filter(stack);
        MagnetFilter updated;

        if (other.isEmpty()) {
            // An empty other hand switches the filter between allow and deny mode.
            updated = current.flipped();
            player.sendOverlayMessage(Component.translatable(updated.allow()
                    ? "message.draconicnext.magnet_filter_allow"
                    : "message.draconicnext.magnet_filter_deny"));
        } else {
            // toggle gets the tier's slot count; a null result is treated as a full filter, which
            // leaves the stored filter unchanged and returns FAIL.
            MagnetFilter toggled = current.toggle(other.getItem(), profile().filterSlots());
            if (toggled == null) {
                player.sendOverlayMessage(Component.translatable(
                        "message.draconicnext.magnet_filter_full", profile().filterSlots()));
                return InteractionResult.FAIL;
            }
            updated = toggled;
            // Whether the item was added or removed is read from the resulting list, not reported
            // by toggle.
            boolean added = updated.items().contains(other.getItem());
            player.sendOverlayMessage(Component.translatable(
                    added ? "message.draconicnext.magnet_filter_added"
                            : "message.draconicnext.magnet_filter_removed",
                    other.getHoverName()));
        }

        // Only reached on success, so the full-filter case never writes.
        stack.set(TransportContent.get().magnetFilter.get(), updated);
        return InteractionResult.SUCCESS;
    }

    // ===== battery =====

    /** Creative players never pay. */
    private static boolean usesEnergy(Player player) {
        // Energy needs both the config switch on and a non-instabuild player; if either is
        // missing, pulses are free.
        return DraconicNext.config().tweaks().transport().magnetsUseEnergy()
                && !player.getAbilities().instabuild;
    }

    /**
     * A missing component reads as zero energy through EMPTY.
     */
    private static long stored(ItemStack stack) {
        return stack.getOrDefault(DraconicNext.content().portableEnergy.get(),
                PortableEnergyData.EMPTY).energy();
    }

    /**
     * Clamps to 0..capacity before writing, so the record constructor never sees a negative value;
     * e.g. with capacity 10,000, a value of 12,500 stores 10,000 and -50 stores 0. Mode and
     * upgrade are carried over.
     */
    private void setStored(ItemStack stack, long value) {
        PortableEnergyData data = stack.getOrDefault(
                DraconicNext.content().portableEnergy.get(), PortableEnergyData.EMPTY);
        stack.set(DraconicNext.content().portableEnergy.get(),
                data.withEnergy(Math.max(0, Math.min(profile().capacity(), value))));
    }

    // ===== energy =====

    @Override
    public EnergyStore detachedEnergy(ItemStack stack) {
        // Builds a standalone store from the tier capacity and the stored amount, capped so a
        // stack charged above the current capacity still fits; changes to it do not reach the
        // stack unless written back.
        long capacity = profile().capacity();
        EnergyLimits limits = new EnergyLimits(capacity, capacity, 0);
        EnergyStore store = DraconicNext.core().createEnergyStore(limits);
        store.restore(new EnergyState(Math.min(stored(stack), capacity), limits));
        return store;
    }

    @Override
    public EnergyStore energy(ItemStack stack) {
        // A live view over the stack: each call re-reads the component and routes transfers
        // through a throwaway detached store, so the limit rules live in one place.
        return new EnergyStore() {
            @Override public long amount() { return Math.min(stored(stack), profile().capacity()); }
            @Override public EnergyLimits limits() { return detachedEnergy(stack).limits(); }

            @Override public long insert(long amount, boolean simulate) {
                return transfer(amount, simulate, true);
            }

            @Override public long extract(long amount, boolean simulate) {
                return transfer(amount, simulate, false);
            }

            private long transfer(long amount, boolean simulate, boolean insert) {
                EnergyStore detached = detachedEnergy(stack);
                long moved = insert ? detached.insert(amount, simulate) : detached.extract(amount, simulate);
                // Only a real, non-zero transfer writes back; simulated moves leave the stack
                // untouched.
                if (!simulate && moved > 0) setStored(stack, detached.amount());
                return moved;
            }

            @Override public EnergyState snapshot() { return detachedEnergy(stack).snapshot(); }

            @Override public void restore(EnergyState state) {
                // A snapshot is refused if the tier capacity has changed since it was taken,
                // because its amount might no longer fit.
                if (!state.limits().equals(limits()))
                    throw new IllegalArgumentException("Item energy limits changed during transaction");
                setStored(stack, state.amount());
            }

            @Override public void configure(EnergyLimits updated) {
                // Only a reconfiguration that changes nothing is accepted.
                if (!updated.equals(limits()))
                    throw new IllegalArgumentException("Magnet limits are fixed by its tier");
            }
        };
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar appears only when energy is in use and the magnet is not full.
        return DraconicNext.config().tweaks().transport().magnetsUseEnergy()
                && stored(stack) < profile().capacity();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales to the 13-pixel bar, with the amount capped so the width never exceeds 13; e.g.
        // 2,500 of 10,000 gives round(3.25) = 3.
        return (int) Math.round(13.0 * Math.min(stored(stack), profile().capacity()) / profile().capacity());
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Hue runs from 0.75 when empty down to 0.5 when full; e.g. half charge gives 0.625.
        return Mth.hsvToRgb(0.75F - 0.25F * stored(stack) / profile().capacity(), 0.8F, 1.0F);
    }

    // ===== pulse =====

    /**
     * Pulses every {@code pulseInterval} ticks while enabled and carried by a player.
     */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Only players drive pulses; other entity holders are ignored.
        if (!(entity instanceof Player player)) return;
        if (!enabled(stack)) return;
        // Keyed to the holder's tickCount rather than per-stack state; e.g. an interval of 10
        // pulses at ticks 0, 10, 20.
        if (entity.tickCount % profile().pulseInterval() != 0) return;
        pulse(stack, level, player);
    }

    /**
     * Lifts whatever is close enough, eligible and affordable; returns how many
     * entities were moved.
     */
    public int pulse(ItemStack stack, ServerLevel level, Player player) {
        // Sneaking, spectator mode and death all pause the pull.
        if (player.isShiftKeyDown() || player.isSpectator() || !player.isAlive()) return 0;
        TransportRules.MagnetProfile profile = profile();
        boolean paying = usesEnergy(player);
        // Non-paying holders get an effectively unlimited budget, so the cost checks below never
        // stop them.
        long budget = paying ? stored(stack) : Long.MAX_VALUE;
        long spent = 0L;

        // The target sits at 40% of the player's height; glide drops delivered entities 0.4 blocks
        // below it.
        Vec3 holder = new Vec3(player.getX(), player.getY() + player.getBbHeight() * 0.4, player.getZ());
        double range = profile.range();
        double rangeSq = range * range;
        MagnetFilter filter = filter(stack);
        Block inhibitor = DraconicNext.content().blocks.get("item_dislocation_inhibitor").get();

        List<ItemEntity> items = new ArrayList<>();
        // The box query is a cube around the player's box; the squared-distance check then trims
        // it to a sphere around the holder point.
        for (ItemEntity item : level.getEntitiesOfClass(
                ItemEntity.class, player.getBoundingBox().inflate(range))) {
            if (!item.isAlive() || item.distanceToSqr(holder) > rangeSq) continue;
            if (!eligible(level, item, player, filter, inhibitor, profile)) continue;
            items.add(item);
        }
        // Nearest first, then the per-pulse cap, then the energy bound: only
        // what actually moves is charged for.
        items.sort(Comparator.comparingDouble(item -> item.distanceToSqr(holder)));

        int moved = 0;
        int delivered = 0;
        // E.g. 12 candidates with itemsPerPulse 8 takes the 8 nearest; with energyPerItem 50 and a
        // budget of 300, only 6 move before the loop breaks.
        for (ItemEntity item : items.subList(0, Math.min(items.size(), profile.itemsPerPulse()))) {
            if (budget - spent < profile.energyPerItem()) break;
            spent += profile.energyPerItem();
            // The cost is paid for every step, whether or not the step delivers.
            if (glide(item, holder, profile)) {
                // On arrival it can be picked up at once.
                item.setNoPickUpDelay();
                delivered++;
            }
            // Counts every item stepped, not only those delivered.
            moved++;
        }

        // Orbs bypass eligible, the per-pulse cap and the distance ordering, and draw on whatever
        // budget the items left.
        for (ExperienceOrb orb : level.getEntitiesOfClass(
                ExperienceOrb.class, player.getBoundingBox().inflate(range))) {
            if (!orb.isAlive() || orb.distanceToSqr(holder) > rangeSq) continue;
            if (budget - spent < profile.energyPerOrb()) continue;
            spent += profile.energyPerOrb();
            glide(orb, holder, profile);
            moved++;
        }

        // The debit is applied once after both loops, against a fresh read, and is clamped by
        // setStored.
        if (paying && spent > 0) setStored(stack, stored(stack) - spent);
        // A quiet pickup sound confirms delivery.
        if (delivered > 0) level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.15F, 1.6F);
        // The total covers items and orbs that were stepped.
        return moved;
    }

    /** Whether a dropped item may be pulled by this magnet. */
    private static boolean eligible(ServerLevel level, ItemEntity item, Player player,
                                    MagnetFilter filter, Block inhibitor,
                                    TransportRules.MagnetProfile profile) {
        ItemStack stack = item.getItem();
        // The blacklist tag is checked alongside the filter, and either one can reject.
        if (stack.is(BLACKLIST) || !filter.accepts(stack)) return false;

        // Stacks tagged PreventRemoteMovement are left alone.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.copyTag().contains("PreventRemoteMovement")) return false;

        // The player's own freshly thrown items stay put while their pickup delay runs.
        if (item.hasPickUpDelay() && item.getOwner() == player) return false;

        // Skip items whose nearest player within the rival radius is someone else.
        Player rival = level.getNearestPlayer(item, profile.rivalRadius());
        // The nearest player may be the holder, which passes; a spectator who is nearest does not
        // block the pull.
        if (rival != null && rival != player && !rival.isSpectator()) return false;

        // A nearby item dislocation inhibitor blocks the pull.
        int reach = Mth.ceil(profile.inhibitorRadius());
        BlockPos centre = item.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            // Unloaded positions are skipped, not loaded.
            if (level.isLoaded(pos) && level.getBlockState(pos).is(inhibitor)) return false;
        }
        return true;
    }

    /**
     * Moves the entity one step toward the holder; returns true when it arrives.
     */
    private static boolean glide(Entity entity, Vec3 holder, TransportRules.MagnetProfile profile) {
        Vec3 toward = holder.subtract(entity.position());
        double distance = toward.length();
        // Velocity is cleared so the entity's own motion does not carry it off the computed path.
        entity.setDeltaMovement(Vec3.ZERO);
        // Snaps when within max(deliver, glide), so no step can overshoot; e.g. glide 1.0 and
        // deliver 0.5 snap at 1.0 or closer.
        if (distance <= Math.max(profile.deliver(), profile.glide())) {
            entity.setPos(holder.x, holder.y - 0.4, holder.z);
            return true;
        }
        // Otherwise it moves exactly glide blocks along the line; e.g. at 5 blocks with glide 1.0,
        // the offset is scaled by 0.2.
        entity.setPos(entity.position().add(toward.scale(profile.glide() / distance)));
        return false;
    }

    // ===== tooltip =====

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        TransportRules.MagnetProfile profile = profile();
        tooltip.accept(Component.translatable(enabled(stack) ? "gui.draconicnext.active" : "gui.draconicnext.idle")
                .withStyle(enabled(stack) ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // The range is truncated to whole blocks for display.
        tooltip.accept(Component.translatable("message.draconicnext.magnet_hint", (int) profile.range()));
        // The energy line appears only when the config switch is on, with amounts comma-grouped in
        // a fixed locale.
        if (DraconicNext.config().tweaks().transport().magnetsUseEnergy()) {
            tooltip.accept(Component.translatable("message.draconicnext.magnet_energy",
                    String.format(Locale.ROOT, "%,d", stored(stack)),
                    String.format(Locale.ROOT, "%,d", profile.capacity())).withStyle(ChatFormatting.AQUA));
        }
        MagnetFilter filter = filter(stack);
        // Shows the mode plus used and total slots, e.g. "(3/9)", then lists each filtered item.
        tooltip.accept(Component.translatable(filter.allow()
                        ? "message.draconicnext.magnet_filter_allow"
                        : "message.draconicnext.magnet_filter_deny")
                .append(" (" + filter.items().size() + "/" + profile.filterSlots() + ")")
                .withStyle(ChatFormatting.GRAY));
        for (Item item : filter.items())
            tooltip.accept(Component.literal(" - ").append(item.getName(item.getDefaultInstance()))
                    .withStyle(ChatFormatting.DARK_GRAY));
    }
}

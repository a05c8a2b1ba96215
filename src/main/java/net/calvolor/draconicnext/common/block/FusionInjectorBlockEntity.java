/*
 * Holds one item slot and an energy buffer that a fusion core claims and fills during a craft.
 * Outside energy enters only through the wrapper store, which takes input only while the claiming
 * core is active, in the CHARGING phase and the slot holds an item, and which caps intake per game
 * tick at the tier's intake rate. The core sizes the buffer with claim, draws from it with drain
 * and drops it with release. syncCharge turns the fill level into a block event that triggerEvent
 * turns into the client-side charge value. While the owner is FUSING or READY the slot is sealed.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.common.DraconicNext;

public final class FusionInjectorBlockEntity extends MachineInventory implements EnergyOwner {
    public static final int EVENT_CHARGE = 1;
    public static final int CHARGE_STEPS = 50;

    /**
     * Starts from EnergyLimits(0L), so the buffer gets a real capacity only from claim or
     * loadAdditional.
     */
    private final EnergyStore storage = DraconicNext.core().createEnergyStore(new EnergyLimits(0L));
    private FusionCoreBlockEntity owner;
    private boolean singleItem;
    /**
     * -1 makes the first syncCharge always send, because a computed step is always between 0 and
     * CHARGE_STEPS.
     */
    private int sentCharge = -1;
    private float chargeView;
    /**
     * Long.MIN_VALUE makes the first intakeLeft call see a new tick and reset intakeSpent.
     */
    private long intakeTick = Long.MIN_VALUE;
    private long intakeSpent;

    private final EnergyStore exposed = new EnergyStore() {
        @Override
        public long amount() {
            return storage.amount();
        }

        @Override
        public EnergyLimits limits() {
            // The advertised receive rate is what remains of this tick's allowance, or 0 when not
            // charging, and the extract rate is always 0. Calling intakeLeft here can reset the
            // per-tick counter.
            return new EnergyLimits(storage.limits().capacity(), charging() ? intakeLeft() : 0L, 0L);
        }

        @Override
        public long insert(long offered, boolean simulate) {
            if (offered < 0L) throw new IllegalArgumentException("Negative energy request");
            if (!charging()) return 0L;
            // Cuts the offer to this tick's allowance before the store applies its capacity. For
            // example, with rate 1000 and 700 already spent, an offer of 500 reaches the store as
            // 300. Only real inserts add to intakeSpent.
            long accepted = storage.insert(Math.min(offered, intakeLeft()), simulate);
            if (!simulate && accepted > 0L) { intakeSpent += accepted; setChanged(); }
            return accepted;
        }

        @Override
        public long extract(long requested, boolean simulate) {
            if (requested < 0L) throw new IllegalArgumentException("Negative energy request");
            // Never gives energy out through this view. Only drain removes energy.
            return 0L;
        }

        @Override
        public EnergyState snapshot() {
            return storage.snapshot();
        }

        @Override
        public void restore(EnergyState state) {
            storage.restore(state);
        }

        @Override
        public Runnable rollbackPoint() {
            // Captures the per-tick intake counters along with the stored energy, so a rollback
            // also restores the intake allowance. snapshot and restore do not do this.
            EnergyState state = storage.snapshot();
            long tick = intakeTick;
            long spent = intakeSpent;
            return () -> {
                storage.restore(state);
                intakeTick = tick;
                intakeSpent = spent;
            };
        }

        @Override
        public void configure(EnergyLimits limits) {
            throw new UnsupportedOperationException("Injector limits belong to its fusion craft");
        }
    };

    public FusionInjectorBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().fusionInjectorEntity.get(), pos, state, 1);
    }

    public int tier() {
        return ((FusionBlock) getBlockState().getBlock()).tier();
    }

    public Direction facing() {
        return getBlockState().getValue(FusionBlock.FACING);
    }

    @Override
    public EnergyStore energy() {
        return exposed;
    }

    public long charge() {
        return storage.amount();
    }

    @Override
    public boolean acceptsEnergy(Direction side) {
        // A null side, meaning unsided access, is accepted, and the front face is refused.
        return side == null || side != facing();
    }

    public boolean singleItem() {
        return singleItem;
    }

    public float chargeFraction() {
        long capacity = storage.limits().capacity();
        // With capacity 1000 and 250 stored this gives 0.25. The result is capped at 1 and is 0
        // when capacity is not positive.
        return capacity <= 0L ? 0.0F : (float) Math.min(1.0, (double) storage.amount() / capacity);
    }

    public float clientCharge() {
        return chargeView;
    }

    private boolean claimed() {
        // A claim counts only while the owner still exists, is not removed and reports itself
        // active.
        return owner != null && !owner.isRemoved() && owner.active();
    }

    private boolean charging() {
        return claimed() && owner.phase() == FusionController.Phase.CHARGING && !isEmpty();
    }

    public boolean sealed() {
        return claimed() && (owner.phase() == FusionController.Phase.FUSING
                || owner.phase() == FusionController.Phase.READY);
    }

    public boolean availableTo(FusionCoreBlockEntity core) {
        // A core may reuse an injector it already owns, or take one whose owner is gone or
        // inactive.
        return owner == core || !claimed();
    }

    public boolean ownedBy(FusionCoreBlockEntity core) {
        return owner == core;
    }

    boolean claim(FusionCoreBlockEntity core, long intake) {
        if (!availableTo(core)) return false;
        owner = core;
        // Reconfigures only when the requested intake differs, so repeated claims do not mark the
        // entity dirty. The store's own rates are unlimited, which leaves the wrapper's per-tick
        // cap as the limit.
        if (storage.limits().capacity() != intake) {
            storage.configure(new EnergyLimits(intake, Long.MAX_VALUE, Long.MAX_VALUE));
            setChanged();
        }
        return true;
    }

    void release(FusionCoreBlockEntity core) {
        // Only the current owner can clear the claim, so a stale core cannot drop another core's
        // claim.
        if (owner == core) owner = null;
    }

    void syncCharge() {
        if (level == null || level.isClientSide()) return;
        // A fraction of 0.37 gives floor(18.5) = 18. An event is sent only when the step changes,
        // so small charge changes send nothing.
        int step = (int) Math.floor(chargeFraction() * CHARGE_STEPS);
        if (step == sentCharge) return;
        sentCharge = step;
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_CHARGE, step);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id != EVENT_CHARGE) return super.triggerEvent(id, param);
        // The server ignores the value. The clamp keeps an out-of-range parameter within 0 to 1,
        // and returning true marks the event as handled.
        if (level != null && level.isClientSide()) chargeView = Math.clamp(param / (float) CHARGE_STEPS, 0.0F, 1.0F);
        return true;
    }

    public FusionController.Phase ownerPhase() {
        // Reports IDLE whenever no live, active core holds the claim.
        return claimed() ? owner.phase() : FusionController.Phase.IDLE;
    }

    void drain(long amount) {
        if (amount <= 0L) return;
        // Withdraws straight from the inner store, bypassing the wrapper that refuses extraction.
        // Zero and negative amounts are ignored.
        storage.extract(amount, false);
        setChanged();
    }

    // Remaining intake allowance for the current game tick; resets when the tick changes.
    private long intakeLeft() {
        // The allowance window is keyed on game time. With no level, every call shares tick 0.
        long game = level == null ? 0L : level.getGameTime();
        if (game != intakeTick) {
            intakeTick = game;
            intakeSpent = 0L;
        }
        long rate = DraconicNext.core().fusionRules().intakeRate(tier());
        // Never negative. With rate 1000 and 1200 spent, this returns 0.
        return Math.max(0L, rate - intakeSpent);
    }

    @Override
    public int getMaxStackSize() {
        // Single-item mode limits the slot to one item.
        return singleItem ? 1 : 64;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // While sealed, no item can be placed in or taken from the slot.
        return !sealed();
    }

    public boolean canTakeItem(Container container, int slot, ItemStack stack) {
        return !sealed();
    }

    public boolean toggleSingleItem() {
        singleItem = !singleItem;
        inventoryChanged();
        return singleItem;
    }

    public InteractionResult use(ServerPlayer player, ItemStack held) {
        // Sneak-use toggles single-item mode even while sealed.
        if (player.isShiftKeyDown()) {
            boolean single = toggleSingleItem();
            player.sendSystemMessage(Component.translatable(single
                    ? "message.draconicnext.fusion_injector_single_on"
                    : "message.draconicnext.fusion_injector_single_off").withStyle(ChatFormatting.GOLD), true);
            return InteractionResult.SUCCESS;
        }
        if (sealed()) {
            player.sendSystemMessage(
                    Component.translatable("message.draconicnext.fusion_injector_sealed").withStyle(ChatFormatting.RED),
                    true);
            return InteractionResult.SUCCESS;
        }
        ItemStack stored = getItem(0);
        // Inserts from the held stack into an empty slot or onto a matching stack. In normal mode,
        // a held item that stacks to 16 with 10 stored gives space 6. In single-item mode the
        // space is at most 1.
        if (!held.isEmpty() && (stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, held))) {
            int space = Math.min(getMaxStackSize(), held.getMaxStackSize()) - stored.getCount();
            if (space > 0) {
                ItemStack moved = held.split(Math.min(space, held.getCount()));
                if (stored.isEmpty()) setItem(0, moved);
                else { stored.grow(moved.getCount()); inventoryChanged(); }
                return InteractionResult.SUCCESS;
            }
        }
        // Reached with an empty hand, a different item, or no room left. The whole stored stack
        // goes to the hand if the hand is empty, otherwise to the inventory, otherwise it is
        // dropped.
        if (!stored.isEmpty()) {
            ItemStack taken = removeItem(0, stored.getCount());
            if (held.isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, taken);
            else if (!player.getInventory().add(taken)) player.drop(taken, false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("charge", storage.amount());
        output.putLong("buffer", storage.limits().capacity());
        output.putBoolean("single_item", singleItem);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Falls back to the "capacity" key when "buffer" is absent. Negative values become 0, and
        // the charge is clamped into 0 to capacity.
        long capacity = Math.max(0L, input.getLongOr("buffer", input.getLongOr("capacity", 0L)));
        long charge = Math.clamp(input.getLongOr("charge", input.getLongOr("energy", 0L)), 0L, capacity);
        storage.restore(new EnergyState(charge, new EnergyLimits(capacity, Long.MAX_VALUE, Long.MAX_VALUE)));
        // Without "single_item", an "item_limit" of 1 turns single-item mode on.
        singleItem = input.getBooleanOr("single_item", input.getIntOr("item_limit", 64) == 1);
        // Recomputes the displayed charge from the loaded data and resets sentCharge so the next
        // sync sends. The owner is cleared, so a core must claim again.
        chargeView = capacity <= 0L ? 0.0F : (float) Math.min(1.0, (double) charge / capacity);
        sentCharge = -1;
        owner = null;
    }
}

package net.calvolor.draconicnext.common.reactor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/**
 * Block entity shared by reactor stabilizers and injectors.
 * <p>
 * A component stores the offset to the core it is bound to and, for comparator output, the selected signal.
 * Stabilizers also act as the reactor's item port: one fuel slot that is fed into the core, and three slots that
 * show the core's chaos as items. Injectors expose the core's field energy store instead.
 */
public final class ReactorComponentBlockEntity extends BlockEntity implements EnergyOwner, WorldlyContainer {
    // Offset from this block to the bound core, or null when unbound.
    private BlockPos coreOffset;
    /**
     * Comparator signal selected for this component; loading falls back to HEAT when the saved
     * name is missing.
     */
    private ReactorSignal signal = ReactorSignal.HEAT;
    /**
     * Last comparator level read from the core. tick only updates it on change, and loading clamps
     * it to 0..15.
     */
    private int power;
    private ItemStack fuelInput = ItemStack.EMPTY;

    // Item views of the core's chaos, one per chaos tier, and the counts last shown in them. Differences between
    // the two are edits made through the container and are charged against the core in reconcile.
    private final ItemStack[] chaosView = new ItemStack[3];
    /**
     * Counts last written into the views. Reconcile treats view count minus shown count as chaos
     * put into or taken out of the slots.
     */
    private final int[] shown = new int[3];

    /**
     * Slot 0 is the fuel input and slots 1 to 3 are the chaos views, so chaos unit = slot - 1.
     */
    private static final int[] SLOTS = {0, 1, 2, 3};
    private static final int[] NO_SLOTS = new int[0];

    /** Ring rotation per tick at full shield animation. */
    public static final float MAX_SPIN_SPEED = 11F;
    /**
     * Client-side animation state only; it is never saved or synced.
     */
    public float animRotation;
    public float animRotationSpeed;

    public ReactorComponentBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().reactor.componentEntity.get(), pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(ReactorComponentBlock.FACING);
    }

    public boolean injector() {
        return ((ReactorComponentBlock) getBlockState().getBlock()).injector();
    }

    public boolean bound() {
        return coreOffset != null;
    }

    public BlockPos corePos() {
        return coreOffset == null ? null : worldPosition.offset(coreOffset);
    }

    /** The cached comparator level. */
    public int power() {
        return power;
    }

    public ReactorSignal signal() {
        return signal;
    }

    public void setSignal(ReactorSignal signal) {
        this.signal = signal;
        sync();
    }

    void bind(BlockPos core) {
        // Stored relative to this block, so corePos() rebuilds the core position from
        // worldPosition.
        coreOffset = core.subtract(worldPosition);
        sync();
    }

    void unbind() {
        coreOffset = null;
        sync();
    }

    /**
     * The bound core's block entity, checked on every call. If the core block is gone, the server drops the
     * binding.
     */
    public ReactorCoreBlockEntity core() {
        if (level == null || coreOffset == null) {
            return null;
        }

        var pos = corePos();
        // Never load the core's chunk just to look it up.
        if (!level.hasChunkAt(pos)) {
            return null;
        }

        if (level.getBlockEntity(pos) instanceof ReactorCoreBlockEntity core) {
            return core;
        }

        // The core is gone: drop the stale binding.
        if (!level.isClientSide()) {
            // Only the server unbinds. The client keeps its binding until a block update arrives.
            unbind();
        }
        return null;
    }

    /**
     * Pokes the bound core, or, when unbound, looks up to 15 blocks along the facing direction for the first
     * non-air block and pokes it if it is a core.
     */
    public void pokeCore() {
        if (level == null || level.isClientSide()) {
            return;
        }

        var bound = core();
        if (bound != null) {
            bound.poke(this, facing().getOpposite());
            return;
        }

        // The search stops at the first non-air block, whether or not it is a core, so any block
        // in between hides a core behind it.
        for (int distance = 1; distance < ReactorCoreBlockEntity.COMPONENT_MAX_DISTANCE; distance++) {
            var search = worldPosition.relative(facing(), distance);
            // Positions in unloaded chunks are skipped.
            if (level.hasChunkAt(search) && !level.getBlockState(search).isAir()) {
                // A core directly adjacent to the component doesn't count.
                if (distance > 1 && level.getBlockEntity(search) instanceof ReactorCoreBlockEntity core) {
                    core.poke(this, facing().getOpposite());
                }
                return;
            }
        }
    }

    void open(ServerPlayer player) {
        // Re-check the structure before opening.
        pokeCore();

        var core = core();
        if (core != null) {
            ReactorMenu.open(player, core, this);
        } else {
            player.sendSystemMessage(Component.translatable("message.draconicnext.reactor.no_core", 15)
                    .withStyle(ChatFormatting.RED));
        }
    }

    // ===== Ticking ===================================================================================================

    /** Client-side ring animation, plus failure particles once the core is beyond hope. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, ReactorComponentBlockEntity component) {
        var core = component.core();
        boolean failing = core != null
                && core.controller().snapshot().phase() == ReactorPhase.BEYOND_HOPE;

        // Spin follows the core's shield state, e.g. a state of 0.5 gives 5.5 per tick. It drops
        // to 0 when unbound.
        component.animRotationSpeed = core == null ? 0F : core.shieldAnimationState * MAX_SPIN_SPEED;
        component.animRotation += component.animRotationSpeed;

        var random = level.getRandom();
        if (failing && random.nextInt(10) == 0) {
            // The ring stutters as it seizes.
            component.animRotation += (float) ((random.nextDouble() - 0.5) * 24D);

            // Particles spawn within 0.6 of the block centre on each axis.
            double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 1.2;
            double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * 1.2;
            double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 1.2;
            level.addParticle(CustomParticleOptions.plasma(2, 1F, 0.35F, 0.7F), x, y, z,
                    (random.nextDouble() - 0.5) * 0.02, 0.025 + random.nextDouble() * 0.02,
                    (random.nextDouble() - 0.5) * 0.02);
            // A second, faster particle on about one in three bursts.
            if (random.nextInt(3) == 0) {
                level.addParticle(CustomParticleOptions.plasma(1, 1F, 0, 1F), x, y, z,
                        (random.nextDouble() - 0.5) * 0.25, 0.1 + random.nextDouble() * 0.12,
                        (random.nextDouble() - 0.5) * 0.25);
            }
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ReactorComponentBlockEntity component) {
        var core = component.core();
        if (core == null) {
            return;
        }

        // Neighbours are only updated when the level changes, not every tick.
        int signal = core.controller().signal(component.signal);
        if (signal != component.power) {
            component.power = signal;
            component.setChanged();
            level.updateNeighborsAt(pos, state.getBlock());
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }

        if (!component.injector()) {
            component.feedCore(core);
        }

        // Stabilizers push the core's stored energy out of their back face, except once the core is beyond hope.
        if (!component.injector()
                && core.controller().snapshot().phase() != ReactorPhase.BEYOND_HOPE) {
            // For a stabilizer this is the core's reservoir store.
            var energy = component.energy();
            long amount = energy.amount();
            if (amount > 0) {
                // The receiver sits behind the component, and facing() is its side that touches
                // this block.
                var away = component.facing().getOpposite();
                DraconicNext.platform().pushEnergy(level, pos.relative(away), component.facing(), energy, amount);
            }
        }
    }

    // ===== EnergyOwner ===============================================================================================

    // Injectors expose the core's field store, stabilizers its reservoir; unbound components an empty store.
    @Override
    public EnergyStore energy() {
        var core = core();
        if (core == null) {
            // A fresh zero-limit store on every call, so an unbound component never holds or moves
            // energy.
            return DraconicNext.core().createEnergyStore(new EnergyLimits(0));
        }

        return injector() ? core.fieldStore() : core.reservoirStore();
    }

    /** Only injectors accept energy, on every side except the one they face. */
    @Override
    public boolean acceptsEnergy(Direction side) {
        return injector() && side != facing();
    }

    // ===== Lifecycle =================================================================================================

    // On removal: settle the chaos views, tell the core, and drop any held fuel.
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // Settles the views before componentBroken, while the binding still yields a core to
        // charge.
        reconcile();
        var core = core();
        if (core != null) {
            core.componentBroken(this, facing().getOpposite());
        }

        if (!fuelInput.isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), fuelInput);
        }
        // Cleared after dropping so the fuel cannot be dropped or saved a second time.
        fuelInput = ItemStack.EMPTY;
    }

    // ===== Core feeding =============================================================================================

    /**
     * Moves as many whole fuel items from the fuel slot into the core as fit in its chamber. Every 20 ticks the
     * chaos views are also reconciled with the core.
     */
    private void feedCore(ReactorCoreBlockEntity core) {
        // Reconciles on game-time multiples of 20, so this runs once per second.
        if (level.getGameTime() % 20 == 0) {
            reconcile();
        }

        if (fuelInput.isEmpty()) {
            return;
        }

        // Room left in the chamber (15552 total for fuel and chaos), in items of this fuel.
        int value = ReactorMenu.fuelValue(fuelInput.getItem(), false);
        var state = core.controller().snapshot();
        // The 1e-9 keeps an exact fit from rounding down, e.g. room 2592 with value 1296 gives 2
        // items, not 1. A full chamber gives a fit of 0 or less, and then nothing moves.
        int fit = value <= 0 ? 0 : (int) Math.floor((ReactorController.FUEL_CAPACITY - state.fuel() - state.chaos()) / value + 1e-9);
        int move = Math.min(fit, fuelInput.getCount());
        // Fuel leaves the slot only if the core accepts the exchange. The product is a double, so
        // large counts cannot overflow int.
        if (move > 0 && core.exchange((double) move * value, 0)) {
            fuelInput.shrink(move);
            setChanged();
        }
    }

    /** Created lazily. */
    private ItemStack view(int unit) {
        if (chaosView[unit] == null) {
            // A zero-count stack is empty, so an unused view reads as an empty slot.
            chaosView[unit] = new ItemStack(ReactorMenu.chaosItem(unit), 0);
        }

        return chaosView[unit];
    }

    @Override
    public void setRemoved() {
        // Settle any pending chaos view edits with the core first.
        if (level != null && !level.isClientSide()) {
            // Runs before super.setRemoved, while level is still usable.
            reconcile();
        }

        super.setRemoved();
    }

    /**
     * The core whose chaos this stabilizer exposes: server side only, never for injectors, and not once the core
     * is beyond hope.
     */
    private ReactorCoreBlockEntity portCore() {
        // With no port core, reconcile charges nothing and resets every view to empty. This is
        // always the case on the client.
        if (level == null || level.isClientSide() || injector()) {
            return null;
        }

        var core = core();
        return core != null && core.controller().snapshot().phase() != ReactorPhase.BEYOND_HOPE
                ? core
                : null;
    }

    /**
     * Charges edits made to the chaos views against the core, then rebuilds the views from the core's current
     * chaos.
     */
    private void reconcile() {
        var core = portCore();

        // Chaos added to or removed from the views since they were last shown.
        double returned = 0;
        for (int unit = 0; unit < 3; unit++) {
            // Here a positive chaos amount means chaos leaving the core, so items added to the
            // views go back as a negative amount.
            returned += (double) (view(unit).getCount() - shown[unit]) * ReactorMenu.UNITS[unit];
        }
        // Edits made while there is no port core are not charged, and the rebuild below discards
        // them.
        if (returned != 0 && core != null) {
            core.exchange(0, -returned);
        }

        int chaos = core == null ? 0 : (int) Math.floor(core.controller().snapshot().chaos() + 1e-9);
        // Splits whole chaos across the three units, largest first. With units of 100, 10 and 1, a
        // chaos of 345 shows as 3, 4 and 5. Any remainder below UNITS[2] stays in the core
        // unshown.
        int[] counts = {chaos / ReactorMenu.UNITS[0], chaos % ReactorMenu.UNITS[0] / ReactorMenu.UNITS[1],
                chaos % ReactorMenu.UNITS[0] % ReactorMenu.UNITS[1] / ReactorMenu.UNITS[2]};
        for (int unit = 0; unit < 3; unit++) {
            // An unchanged view keeps its stack object, but shown is always reset to the core's
            // count.
            if (view(unit).getCount() != counts[unit]) {
                chaosView[unit] = new ItemStack(ReactorMenu.chaosItem(unit), counts[unit]);
            }
            shown[unit] = counts[unit];
        }
    }

    private ItemStack takeChaos(int unit, int count) {
        // Reconciling first makes shown match the core before anything is taken.
        reconcile();

        var core = portCore();
        // Never take more than the view currently shows.
        int take = Math.min(count, shown[unit]);
        // The view shrinks only after the core has released the chaos.
        if (core != null && take > 0 && core.exchange(0, (double) take * ReactorMenu.UNITS[unit])) {
            view(unit).shrink(take);
            shown[unit] -= take;
            return new ItemStack(ReactorMenu.chaosItem(unit), take);
        }

        return ItemStack.EMPTY;
    }

    // ===== WorldlyContainer ==========================================================================================

    @Override
    public int getContainerSize() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        reconcile();
        // Reconciles first, so on the server this can charge pending view edits against the core.
        return fuelInput.isEmpty() && shown[0] + shown[1] + shown[2] == 0;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot == 0) {
            return fuelInput;
        }

        if (slot < 1 || slot > 3) {
            return ItemStack.EMPTY;
        }

        // The chaos views are rebuilt from the core before being read.
        reconcile();
        return view(slot - 1);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot == 0) {
            var taken = fuelInput.split(count);
            setChanged();
            return taken;
        }

        return slot > 3 ? ItemStack.EMPTY : takeChaos(slot - 1, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot == 0) {
            var taken = fuelInput;
            // Unlike removeItem, this leaves setChanged to the caller.
            fuelInput = ItemStack.EMPTY;
            return taken;
        }

        // Integer.MAX_VALUE takes the whole view, capped by takeChaos at the shown count.
        return slot > 3 ? ItemStack.EMPTY : takeChaos(slot - 1, Integer.MAX_VALUE);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) {
            fuelInput = stack;
            setChanged();
            return;
        }

        if (slot < 1 || slot > 3) {
            return;
        }

        var unit = slot - 1;
        Item fragment = ReactorMenu.chaosItem(unit);

        reconcile();

        // The new count is only accepted if the core can settle the difference; otherwise the edit is dropped.
        var core = portCore();
        // A stack of any other item counts as 0, which clears the view.
        int want = stack.is(fragment) ? stack.getCount() : 0;
        // A positive difference takes chaos from the core, e.g. shown 5 and want 3 takes 2 units'
        // worth. Without a port core any change is refused.
        if (want != shown[unit] && (core == null || !core.exchange(0, (double) (shown[unit] - want) * ReactorMenu.UNITS[unit]))) {
            return;
        }

        shown[unit] = want;
        // A matching stack is kept as given, so later changes to its count are picked up at the
        // next reconcile.
        chaosView[unit] = stack.is(fragment) ? stack : new ItemStack(fragment, 0);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the fuel slot accepts items, and only stacks with a positive fuel value. Chaos
        // views are filled solely by the core.
        return slot == 0
                && !injector()
                && ReactorMenu.fuelValue(stack.getItem(), false) > 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        fuelInput = ItemStack.EMPTY;
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Injectors expose no slots.
        return injector() ? NO_SLOTS : SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automation may only pull from the chaos views, never from the fuel slot.
        return slot >= 1 && slot <= 3 && !injector();
    }

    // ===== Sync ======================================================================================================

    private void sync() {
        setChanged();
        if (level != null) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Omitted when unbound, which loading reads back as null.
        if (coreOffset != null) {
            output.putIntArray("core_offset", new int[] {coreOffset.getX(), coreOffset.getY(), coreOffset.getZ()});
        }

        output.putString("signal", signal.name());

        output.putInt("power", power);

        if (!fuelInput.isEmpty()) {
            output.store("fuel_input", ItemStack.CODEC, fuelInput);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        var offset = input.getIntArray("core_offset").orElse(null);
        // A missing or wrong-length array leaves the component unbound.
        coreOffset = offset != null && offset.length == 3 ? new BlockPos(offset[0], offset[1], offset[2]) : null;

        signal = ReactorSignal.parse(input.getStringOr("signal", "HEAT"));

        // Kept within the comparator range 0..15.
        power = Math.clamp(input.getIntOr("power", 0), 0, 15);

        fuelInput = input.read("fuel_input", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the full saved state, including the core offset and signal. The chaos
        // views are never saved, so they are not sent.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

/*
 * Runs a large storage chest that also smelts: slots 0-259 hold storage, 260-264 are five furnace
 * lanes, 265 takes a capacitor item and 266 takes a core item, and a separate nine-slot crafting
 * grid sits outside the container slots. Each server tick pulls energy from the capacitor item,
 * refills lanes from storage through feed and recomputes lane readiness through refreshLanes when
 * needed, then lets runSmelter spend energy to advance a shared progress counter. When a cycle
 * completes, one item from each ready lane is smelted into storage. The furnaceDirty flag is set
 * by slot changes, mode changes and setChanged, and it forces that refill and refresh on the next
 * tick; markDirtyOnly saves without setting it. The client animates the lid from a viewer count
 * sent in block events, and contents, colour and mode are kept both in saved data and in item data
 * components.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyOwner;

public final class DraconiumChestBlockEntity extends BlockEntity implements WorldlyContainer, EnergyOwner {
    /**
     * CHEST_SLOTS equals FIRST_FURNACE, so the lanes follow storage directly. SIZE is 260 storage
     * slots plus 5 lanes plus the capacitor and core slots, which gives 267; the crafting grid is
     * not counted.
     */
    public static final int CHEST_SLOTS = 260;
    public static final int FIRST_FURNACE = 260;
    public static final int LAST_FURNACE = 264;
    public static final int CAPACITOR = 265;
    public static final int CORE = 266;
    public static final int SIZE = 267;
    public static final int GRID = 9;
    public static final int DEFAULT_COLOUR = 0x640096;
    /**
     * Every face sees only the storage slots 0-259, so automation never reaches the lanes, the
     * capacitor or the core.
     */
    private static final int[] SIDE_SLOTS = IntStream.range(0, CHEST_SLOTS).toArray();

    /**
     * Only feed reads the mode, so smelting still runs under OFF. FILL, LOCK and ALL all top up
     * lanes that already hold items, ALL also fills empty lanes, and LOCK alone sets keepOne so a
     * lane must keep one item behind.
     */
    public enum AutoSmeltMode {
        OFF(false),
        FILL(false),
        LOCK(true),
        ALL(false);

        public final boolean keepOne;

        AutoSmeltMode(boolean keepOne) {
            this.keepOne = keepOne;
        }
    }

    private final NonNullList<ItemStack> inventory = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Held apart from inventory and not reachable through container slots, but saved, counted by
     * isEmpty and copied into item components together with it.
     */
    final NonNullList<ItemStack> crafting = NonNullList.withSize(GRID, ItemStack.EMPTY);
    /**
     * The store's limits come from the chest capacity and receive rate in the machine rules.
     */
    private final EnergyStore energy = DraconicNext.core().createEnergyStore(new EnergyLimits(
            MachinesContent.rules().chestCapacity(),
            MachinesContent.rules().chestReceive(),
            MachinesContent.rules().chestCapacity()));
    /**
     * Wraps the same store as energy; it is what the capacitor pull feeds into and what
     * inputEnergy exposes.
     */
    private final EnergyStore input = new ReceiveOnlyEnergy(energy);
    private AutoSmeltMode mode = AutoSmeltMode.OFF;
    private int colour = DEFAULT_COLOUR;
    /**
     * Counts ticks toward the profile's cycleTicks. It is a double because the per-tick speed from
     * smelterSpeed(heat) can be fractional.
     */
    private double progress;
    private int heat;
    /**
     * Counts down ticks until the next feed and refresh, and is reset to smelterFeedInterval each
     * time one runs.
     */
    private int feedTimer;
    /**
     * Cached by refreshLanes from the core slot, never below 0, and selects the smelter profile.
     */
    private int coreTier;
    /**
     * Indexed by slot minus FIRST_FURNACE, one entry for each of the five lanes.
     */
    private final boolean[] laneReady = new boolean[LAST_FURNACE - FIRST_FURNACE + 1];
    // Cleared whenever the lanes are refreshed; avoids re-running recipes every tick while stuck on storage.
    private boolean stalled;
    /**
     * Starts true so the first server tick feeds and refreshes the lanes before any smelting.
     */
    private boolean furnaceDirty = true;
    /**
     * Server-side count of non-spectator users who have the chest open. clientViewers is the copy
     * that arrives through block events.
     */
    private int viewers;
    private static final int EVENT_OPEN = 1;
    private int clientViewers;
    public float lidAngle;
    public float prevLidAngle;

    public DraconiumChestBlockEntity(BlockPos pos, BlockState state) {
        super(MachinesContent.get().chestEntity.get(), pos, state);
    }

    @Override
    public EnergyStore energy() {
        return energy;
    }

    public EnergyStore inputEnergy() {
        return input;
    }

    public AutoSmeltMode mode() {
        return mode;
    }

    public int colour() {
        return colour;
    }

    /**
     * Blends the previous and current angle for rendering, so prev 0.3, current 0.4 and
     * partialTick 0.5 give 0.35.
     */
    public float lidAngle(float partialTick) {
        return prevLidAngle + (lidAngle - prevLidAngle) * partialTick;
    }

    /**
     * The lid moves 0.1 per tick, so it takes 10 ticks to go from closed to fully open.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, DraconiumChestBlockEntity chest) {
        chest.prevLidAngle = chest.lidAngle;
        if (chest.clientViewers > 0) {
            chest.lidAngle = Math.min(1.0F, chest.lidAngle + 0.1F);
        } else {
            chest.lidAngle = Math.max(0.0F, chest.lidAngle - 0.1F);
        }
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        // Only EVENT_OPEN is handled here; its value is the server's viewer count.
        if (id != EVENT_OPEN) return super.triggerEvent(id, value);
        clientViewers = value;
        return true;
    }

    public MachineRules.SmelterProfile profile() {
        return MachinesContent.rules().smelterProfile(coreTier);
    }

    /**
     * Fraction of the cycle done, capped at 1; for example, progress 50 with cycleTicks 200 gives
     * 0.25.
     */
    public double smeltProgress() {
        return Math.min(1.0D, progress / profile().cycleTicks());
    }

    public int heat() {
        return heat;
    }

    /**
     * Snapshots energy, progress and heat first so that a save is requested only when the tick
     * changed one of them. markDirtyOnly is used for that save so the routine saves do not set
     * furnaceDirty and force a lane refresh every tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DraconiumChestBlockEntity chest) {
        if (!(level instanceof ServerLevel)) return;
        long before = chest.energy.amount();
        double progressBefore = chest.progress;
        int heatBefore = chest.heat;
        if (chest.energy.amount() < chest.energy.limits().capacity()) {
            // Pulls from the capacitor item only while the store is below capacity.
            DraconicNext.platform().pullItemEnergy(chest, CAPACITOR, chest.input, MachinesContent.rules().chestReceive());
        }
        // Because of short-circuit evaluation, the timer does not count down on ticks where
        // furnaceDirty is already set; it is reset either way.
        if (chest.furnaceDirty || --chest.feedTimer <= 0) {
            chest.furnaceDirty = false;
            chest.feedTimer = MachinesContent.rules().smelterFeedInterval();
            // A save is requested only when feed moved items, but the lanes are refreshed every
            // time this block runs, so a changed core or lane content is always seen.
            if (chest.mode != AutoSmeltMode.OFF && chest.feed()) chest.markDirtyOnly();
            chest.refreshLanes();
        }
        chest.runSmelter();
        if (before != chest.energy.amount() || progressBefore != chest.progress || heatBefore != chest.heat) {
            chest.markDirtyOnly();
        }
    }

    /**
     * A tick counts as working only when a lane is ready, the smelter is not stalled and upkeep
     * can be paid. Progress is capped at cycleTicks, so subtracting it after a successful cycle
     * leaves 0. If nothing could be stored, progress stays full and the stalled flag stops upkeep
     * until refreshLanes clears it. When there is no work and no stall, progress resets to 0. Heat
     * is updated every tick, rising or falling according to the working flag.
     */
    private void runSmelter() {
        var rules = MachinesContent.rules();
        var profile = profile();
        boolean hasWork = !stalled && anyLaneReady();
        boolean working = hasWork && energy.amount() >= profile.upkeepPerTick();
        if (working) {
            energy.extract(profile.upkeepPerTick(), false);
            progress = Math.min(profile.cycleTicks(), progress + rules.smelterSpeed(heat));
            if (progress >= profile.cycleTicks()) {
                if (completeCycle(profile) > 0) {
                    progress -= profile.cycleTicks();
                    refreshLanes();
                    markDirtyOnly();
                } else {
                    stalled = true;
                }
            }
        } else if (!hasWork && !stalled) {
            progress = 0.0D;
        }
        heat = rules.smelterHeat(heat, working, profile.heatGain());
    }

    private boolean anyLaneReady() {
        for (boolean ready : laneReady) {
            if (ready) return true;
        }
        return false;
    }

    /**
     * For each ready lane the output is inserted only after a simulated insert shows it fits
     * completely, and then energyPerItem is paid and one input item is consumed. Energy is checked
     * lane by lane in slot order, so later lanes are skipped once energy falls short. The return
     * value is the number of lanes that smelted.
     */
    private int completeCycle(MachineRules.SmelterProfile profile) {
        int smelted = 0;
        for (int slot = FIRST_FURNACE; slot <= LAST_FURNACE; slot++) {
            if (!laneReady[slot - FIRST_FURNACE] || energy.amount() < profile.energyPerItem()) continue;
            var stack = inventory.get(slot);
            var result = smeltOutput(stack);
            if (result.isEmpty() || !insertOutput(result, true)) continue;
            insertOutput(result, false);
            energy.extract(profile.energyPerItem(), false);
            stack.shrink(1);
            // An emptied lane is replaced with ItemStack.EMPTY rather than left as a zero-count
            // stack.
            if (stack.isEmpty()) inventory.set(slot, ItemStack.EMPTY);
            smelted++;
        }
        return smelted;
    }

    private void refreshLanes() {
        // Negative tiers from coreTier are raised to 0.
        coreTier = Math.max(0, MachinesContent.get().coreTier(inventory.get(CORE)));
        stalled = false;
        for (int slot = FIRST_FURNACE; slot <= LAST_FURNACE; slot++) {
            var stack = inventory.get(slot);
            // A lane is ready when it holds items, holds more than one under keepOne (LOCK), and
            // has a smelting recipe.
            laneReady[slot - FIRST_FURNACE] = !stack.isEmpty()
                    && (!mode.keepOne || stack.getCount() > 1)
                    && !smeltResult(stack).isEmpty();
        }
        // Clamps progress because a different core can change the profile and shrink cycleTicks.
        progress = Math.min(progress, profile().cycleTicks());
    }

    /**
     * Returns EMPTY on the client because recipe lookup needs a ServerLevel, and also when no
     * smelting recipe matches. feed and canPlaceItem rely on this result.
     */
    public ItemStack smeltResult(ItemStack stack) {
        if (stack.isEmpty() || !(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        var input = new SingleRecipeInput(stack);
        var recipe = server.recipeAccess().getRecipeFor(RecipeType.SMELTING, input, server);
        return recipe.isEmpty() ? ItemStack.EMPTY : recipe.get().value().assemble(input);
    }

    /**
     * Extra ore yield applies only with a core tier above 0, an input tagged ORE_DOUBLING and no
     * config block. The rules' count is clamped to between 1 and the result's max stack size, so 0
     * becomes 1 and 80 becomes 64 for a 64-stack item.
     */
    private ItemStack smeltOutput(ItemStack stack) {
        var result = smeltResult(stack);
        if (result.isEmpty() || coreTier == 0 || !stack.is(MachinesContent.ORE_DOUBLING)
                || MachinesContent.config().doublingBlocked(stack)) {
            return result;
        }
        int count = MachinesContent.rules().oreYield(coreTier, result.getCount(), bound -> level.getRandom().nextInt(bound));
        result.setCount(Math.clamp(count, 1, result.getMaxStackSize()));
        return result;
    }

    /**
     * Works in two passes: first it merges into matching stacks up to the limit, then it uses
     * empty slots. With simulate set it only counts, so completeCycle commits only when everything
     * fits. For example, 3 results with a matching stack at 63/64 put 1 there and 2 into the first
     * empty slot.
     */
    private boolean insertOutput(ItemStack result, boolean simulate) {
        int remaining = result.getCount();
        int limit = Math.min(getMaxStackSize(result), result.getMaxStackSize());
        for (int slot = 0; slot < CHEST_SLOTS && remaining > 0; slot++) {
            var existing = inventory.get(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, result) || existing.getCount() >= limit) continue;
            int moved = Math.min(remaining, limit - existing.getCount());
            if (!simulate) existing.grow(moved);
            remaining -= moved;
        }
        for (int slot = 0; slot < CHEST_SLOTS && remaining > 0; slot++) {
            if (!inventory.get(slot).isEmpty()) continue;
            int moved = Math.min(remaining, limit);
            if (!simulate) inventory.set(slot, result.copyWithCount(moved));
            remaining -= moved;
        }
        return remaining == 0;
    }

    /**
     * Item-type results of the recipe check are cached in smeltable for this call so that recipe
     * lookups are not repeated for each slot. The result reports whether any item moved, which
     * decides whether a save is requested.
     */
    private boolean feed() {
        boolean moved = false;
        var smeltable = new HashMap<Item, Boolean>();
        for (int lane = FIRST_FURNACE; lane <= LAST_FURNACE; lane++) {
            var target = inventory.get(lane);
            if (target.isEmpty()) {
                // Only ALL fills empty lanes; the whole largest smeltable stack moves into the
                // lane and its storage slot is emptied.
                if (mode != AutoSmeltMode.ALL) continue;
                int best = -1;
                for (int slot = 0; slot < CHEST_SLOTS; slot++) {
                    var stack = inventory.get(slot);
                    // The strict greater-than keeps the earliest slot when counts tie.
                    if (!stack.isEmpty() && (best < 0 || stack.getCount() > inventory.get(best).getCount())
                            && smeltable.computeIfAbsent(stack.getItem(), item -> !smeltResult(stack).isEmpty())) {
                        best = slot;
                    }
                }
                if (best >= 0) {
                    inventory.set(lane, inventory.get(best));
                    inventory.set(best, ItemStack.EMPTY);
                    moved = true;
                }
                // A lane filled here gets no extra top-up in the same pass.
                continue;
            }
            // Space left under both limits; a lane holding 40 of a 64-stack item has room 24.
            int room = Math.min(getMaxStackSize(target), target.getMaxStackSize()) - target.getCount();
            // Takes matching stacks from the highest storage slot downward, which leaves the low
            // slots where insertOutput puts new results first.
            for (int slot = CHEST_SLOTS - 1; slot >= 0 && room > 0; slot--) {
                var stack = inventory.get(slot);
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int count = Math.min(room, stack.getCount());
                target.grow(count);
                stack.shrink(count);
                if (stack.isEmpty()) inventory.set(slot, ItemStack.EMPTY);
                room -= count;
                moved = true;
            }
        }
        return moved;
    }

    public void setMode(AutoSmeltMode mode) {
        this.mode = mode;
        // Marks the lanes dirty because keepOne and the feed behaviour change with the mode.
        furnaceDirty = true;
        markDirtyOnly();
    }

    public void setColour(int colour) {
        // Keeps only the 24 RGB bits. The block update sends the colour to clients through
        // getUpdateTag.
        this.colour = colour & 0xFFFFFF;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Empty stacks are accepted. A stack is rejected if it is on the blacklist tag or config,
     * cannot go inside container items, carries bundle contents or chest contents, or has a
     * registry path that contains one of the listed container words.
     */
    public static boolean storable(ItemStack stack) {
        if (stack.isEmpty()) return true;
        if (stack.is(MachinesContent.CHEST_BLACKLIST) || MachinesContent.config().chestBlocked(stack)
                || !stack.getItem().canFitInsideContainerItems()
                || stack.has(DataComponents.BUNDLE_CONTENTS)
                || stack.has(MachinesContent.get().chestContents.get())) {
            return false;
        }
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
        return !id.contains("pouch") && !id.contains("bag") && !id.contains("strongbox") && !id.contains("shulker_box");
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Also checks the crafting grid, which lies outside the container slots.
        return inventory.stream().allMatch(ItemStack::isEmpty) && crafting.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        var removed = ContainerHelper.removeItem(inventory, slot, count);
        // Marks changes only when something was actually removed.
        if (!removed.isEmpty()) slotChanged(slot);
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(inventory, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.set(slot, stack);
        // Trims the stored stack to the container limit after placing it.
        stack.limitSize(getMaxStackSize(stack));
        slotChanged(slot);
    }

    private void slotChanged(int slot) {
        // Changes to the capacitor slot only affect energy, so they do not force a lane refresh.
        if (slot != CAPACITOR) furnaceDirty = true;
        markDirtyOnly();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (!storable(stack)) return false;
        if (slot >= FIRST_FURNACE && slot <= LAST_FURNACE)
            return !(level instanceof ServerLevel) || !smeltResult(stack).isEmpty();
        if (slot == CAPACITOR) return DraconicNext.platform().canExtractItemEnergy(stack);
        // A core item must report a tier above 0.
        if (slot == CORE) return MachinesContent.get().coreTier(stack) > 0;
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        inventory.clear();
        setChanged();
    }

    @Override
    public void setChanged() {
        // Every general change forces a feed and refresh on the next tick, whereas markDirtyOnly
        // only requests a save.
        furnaceDirty = true;
        super.setChanged();
    }

    private void markDirtyOnly() {
        super.setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return SIDE_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automation can insert only into storage slots, and the same storable check applies.
        return slot < FIRST_FURNACE && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot < FIRST_FURNACE;
    }

    @Override
    public void startOpen(ContainerUser user) {
        // Spectators are ignored on both open and close, so they do not change the count.
        if (level == null || user.getLivingEntity().isSpectator()) return;
        // The open sound plays only when the count goes from 0 to 1; the block event then sends
        // the new count to clients for the lid.
        if (viewers++ == 0)
            level.playSound(null, worldPosition, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F,
                    level.getRandom().nextFloat() * 0.1F + 0.9F);
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_OPEN, viewers);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (level == null || user.getLivingEntity().isSpectator()) return;
        // The count is clamped at 0 so an unmatched close cannot make it negative.
        viewers = Math.max(0, viewers - 1);
        if (viewers == 0)
            level.playSound(null, worldPosition, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F,
                    level.getRandom().nextFloat() * 0.1F + 0.9F);
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_OPEN, viewers);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Lane readiness, coreTier and feedTimer are not saved; loading sets furnaceDirty so the
        // next tick recomputes them.
        output.store("chest_items", ChestContents.CODEC, new ChestContents(inventory));
        output.store("crafting_items", ChestContents.CODEC, new ChestContents(crafting));
        output.putLong("energy", energy.amount());
        output.putString("auto_smelt_mode", mode.name());
        output.putInt("colour", colour);
        output.putDouble("smelt_progress", progress);
        output.putInt("smelter_heat", heat);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read("chest_items", ChestContents.CODEC).orElse(ChestContents.EMPTY).copyInto(inventory);
        input.read("crafting_items", ChestContents.CODEC).orElse(ChestContents.EMPTY).copyInto(crafting);
        // Stored energy is clamped to between 0 and the current capacity before it is restored.
        long stored = Math.clamp(input.getLongOr("energy", 0L), 0L, energy.limits().capacity());
        energy.restore(new EnergyState(stored, energy.limits()));
        try {
            // An unknown or misspelled mode name falls back to OFF instead of failing the load.
            mode = AutoSmeltMode.valueOf(input.getStringOr("auto_smelt_mode", "OFF"));
        } catch (IllegalArgumentException ignored) {
            mode = AutoSmeltMode.OFF;
        }
        colour = input.getIntOr("colour", DEFAULT_COLOUR) & 0xFFFFFF;
        // Negative, NaN or infinite progress values become 0, and heat is clamped to the rules'
        // maximum.
        progress = Math.max(0.0D, input.getDoubleOr("smelt_progress", 0.0D));
        if (!Double.isFinite(progress)) progress = 0.0D;
        heat = Math.clamp(input.getIntOr("smelter_heat", 0), 0, MachineRules.MAX_SMELTER_HEAT);
        furnaceDirty = true;
        // On the client the block is asked to re-render with the newly loaded colour.
        if (level != null && level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("colour", colour);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Storage and the grid are combined into one list in that order; applyImplicitComponents
        // splits them again at index SIZE.
        var all = new ArrayList<ItemStack>(SIZE + GRID);
        all.addAll(inventory);
        all.addAll(crafting);
        var chest = ChestContents.of(all);
        // Each component is written only when it differs from its default (empty contents,
        // DEFAULT_COLOUR, OFF), so a fresh chest produces plain items.
        if (!chest.isEmpty()) components.set(MachinesContent.get().chestContents.get(), chest);
        if (colour != DEFAULT_COLOUR) components.set(MachinesContent.get().chestColour.get(), colour);
        if (mode != AutoSmeltMode.OFF) components.set(MachinesContent.get().chestSmeltMode.get(), mode.name());
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        var chest = components.get(MachinesContent.get().chestContents.get());
        if (chest != null) {
            // Restores into a blank list sized SIZE + GRID, so slots missing from the component
            // come back empty.
            var all = NonNullList.withSize(SIZE + GRID, ItemStack.EMPTY);
            chest.copyInto(all);
            for (int slot = 0; slot < SIZE; slot++) inventory.set(slot, all.get(slot));
            for (int slot = 0; slot < GRID; slot++) crafting.set(slot, all.get(SIZE + slot));
        }
        // A missing component resets colour to the default, while a missing mode keeps the current
        // mode.
        colour = components.getOrDefault(MachinesContent.get().chestColour.get(), DEFAULT_COLOUR);
        try {
            mode = AutoSmeltMode.valueOf(components.getOrDefault(MachinesContent.get().chestSmeltMode.get(), mode.name()));
        } catch (IllegalArgumentException ignored) {
            mode = AutoSmeltMode.OFF;
        }
        furnaceDirty = true;
    }
}

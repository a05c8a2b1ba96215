/*
 * Holds energy in an item stack, with capacity set by the tier and the capacity upgrade level
 * through the shared capacitor rules. Each energy operation builds a fresh detached store from the
 * stack's data and writes the new balance back to the stack. Tier 2 stores no balance, accepts no
 * upgrades and shows no upgrade tooltip. Sneak-using the item cycles its mode. In any non-zero
 * mode, each inventory tick pushes energy from this stack into the selected slots of the carrying
 * player's inventory, up to the extract rate.
 */
package net.calvolor.draconicnext.common.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.api.energy.CapacitorRules;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.common.tools.ToolsContent;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * Portable energy storage item. Energy lives in the stack's
 * {@link PortableEnergyData} component; capacity is derived from the tier and
 * the capacity upgrade level. In an active mode the item charges other items
 * in the carrying player's inventory, following {@link CapacitorRules}.
 */
public final class CapacitorItem extends Item implements EnergyItem, UpgradableItem {

    /**
     * Passed to the rules for capacity and upgrade caps. The value 2 switches off balance
     * persistence and upgrades throughout the class.
     */
    private final int tier;

    public CapacitorItem(Properties props, int tier) {
        super(props);
        this.tier = tier;
    }

    /**
     * Looked up on every call rather than cached, so each method reads the current rules.
     */
    private static CapacitorRules rules() {
        return DraconicNext.core().capacitorRules();
    }

    // ---- data -------------------------------------------------------------

    public static PortableEnergyData data(ItemStack stack) {
        // A stack without the component reads as PortableEnergyData.EMPTY, so callers never
        // receive null.
        return stack.getOrDefault(DraconicNext.content().portableEnergy.get(), PortableEnergyData.EMPTY);
    }

    public int capacityLevel(ItemStack stack) {
        // The upgrades component wins; without it the energy data's own
        // capacity upgrade is used.
        var upgrades = stack.get(ToolsContent.get().upgrades.get());
        int level = upgrades != null
                ? upgrades.level(ToolUpgrade.RF_CAPACITY)
                : data(stack).capacityUpgrade();
        // For example, if the upgrades report level 5 and maxCapacityLevel(tier) is 3, this
        // returns 3. A negative level returns 0.
        return Math.clamp(level, 0, rules().maxCapacityLevel(tier));
    }

    /**
     * For example, a stored mode of 7 when the rules define 3 modes reads as mode 2.
     */
    public int mode(ItemStack stack) {
        // Clamped on read to the modes the rules define.
        return Math.clamp(data(stack).mode(), 0, rules().modes() - 1);
    }

    // ---- EnergyItem --------------------------------------------------------

    @Override
    public EnergyStore detachedEnergy(ItemStack stack) {
        // Builds a new store on each call and never writes to the stack, so changing this store
        // alone changes nothing that persists.
        EnergyStore energy = rules().create(tier, capacityLevel(stack));
        // Tier 2 keeps no balance in the stack; other tiers restore the
        // stored balance, clipped to the current capacity.
        if (tier != 2)
            energy.restore(new EnergyState(Math.min(data(stack).energy(), energy.limits().capacity()), energy.limits()));
        return energy;
    }

    @Override
    public EnergyStore energy(ItemStack stack) {
        // The view keeps no balance of its own. Each method rebuilds a detached store from the
        // stack, so the view always shows the stack's current data, including changes made
        // elsewhere.
        return new EnergyStore() {
            @Override public long amount() {
                return CapacitorItem.this.detachedEnergy(stack).amount();
            }

            @Override public EnergyLimits limits() {
                return CapacitorItem.this.detachedEnergy(stack).limits();
            }

            @Override public long insert(long amount, boolean simulate) {
                return transfer(amount, simulate, true);
            }

            @Override public long extract(long amount, boolean simulate) {
                return transfer(amount, simulate, false);
            }

            private long transfer(long amount, boolean simulate, boolean insert) {
                // The store starts from the stack's balance. The move is applied to that copy, and
                // its resulting amount is what gets written back.
                EnergyStore store = CapacitorItem.this.detachedEnergy(stack);
                long changed = insert ? store.insert(amount, simulate) : store.extract(amount, simulate);
                // Only real, non-zero movements are written back to the stack.
                if (!simulate && changed > 0 && tier != 2)
                    stack.set(DraconicNext.content().portableEnergy.get(),
                            CapacitorItem.data(stack).withEnergy(store.amount()));
                return changed;
            }

            @Override public EnergyState snapshot() {
                return CapacitorItem.this.detachedEnergy(stack).snapshot();
            }

            @Override public void restore(EnergyState state) {
                // The limits come from the tier and the current capacity level. A snapshot taken
                // before the capacity upgrade changed is rejected instead of being applied to
                // different limits.
                if (!state.limits().equals(limits()))
                    throw new IllegalArgumentException("Item energy limits changed during transaction");
                if (tier == 2)
                    CapacitorItem.this.detachedEnergy(stack).restore(state);
                else
                    stack.set(DraconicNext.content().portableEnergy.get(),
                            CapacitorItem.data(stack).withEnergy(state.amount()));
            }

            // Limits are determined by tier and capacity upgrade, never by the store.
            @Override public void configure(EnergyLimits limits) {
                // Accepts only the limits the item already has, so a valid call changes nothing.
                if (!limits.equals(limits()))
                    throw new IllegalArgumentException("Item limits are determined by tier and upgrades");
            }
        };
    }

    // ---- UpgradableItem ---------------------------------------------------

    @Override
    public Set<ToolUpgrade> validUpgrades(ItemStack stack) {
        // Tier 2 takes no upgrades. Every other tier takes only RF capacity.
        return tier == 2 ? Set.of() : Set.of(ToolUpgrade.RF_CAPACITY);
    }

    @Override
    public int maxUpgradeLevel(ItemStack stack, ToolUpgrade type) {
        // The lower of the upgrade's own cap and the rules' cap for this tier applies. For
        // example, a maxLevel of 5 with a rules cap of 3 gives 3. Upgrades this item does not
        // accept give 0.
        return validUpgrades(stack).contains(type) ? Math.min(type.maxLevel(), rules().maxCapacityLevel(tier)) : 0;
    }

    @Override
    public int upgradeBudget(ItemStack stack) {
        // In CreativeVariants, a negative budget skips the point check, so the showcase raises
        // capacity up to its max level.
        return -1; // no point budget
    }

    // ---- behaviour --------------------------------------------------------

    /** Shift-use cycles the charging mode and reports it on the action bar. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Returning PASS on a normal use lets other handling of the click go ahead.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        // Only the server changes the mode and sends the message. Both sides still return SUCCESS
        // below.
        if (player instanceof ServerPlayer sp) {
            ItemStack stack = player.getItemInHand(hand);
            // Cycles from the clamped mode, so an out-of-range stored value still moves to a valid
            // next mode.
            int next = rules().cycleMode(mode(stack));
            stack.set(DraconicNext.content().portableEnergy.get(),
                    data(stack).withMode(next));
            // Action bar, not chat.
            sp.sendSystemMessage(Component.translatable("info.de.capacitorMode.txt")
                    .append(": ")
                    .append(Component.translatable("info.draconicnext.capacitor_mode." + next)),
                    true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The sharing loop: collects the inventory slots the current mode charges,
     * orders them by fullness through the rules, and pushes energy into them
     * until the extract budget is spent.
     */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Only players have an inventory this loop can charge.
        if (!(entity instanceof Player player)) return;
        int mode = mode(stack);
        // Mode 0 is the inactive mode and moves no energy.
        if (mode == 0) return;

        var inventory = player.getInventory();
        var slots = new ArrayList<Integer>();
        var fills = new ArrayList<Double>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack other = inventory.getItem(i);
            // Skips this stack and every other capacitor, so energy is never pushed into a
            // capacitor.
            if (other.isEmpty() || other == stack || other.getItem() instanceof CapacitorItem) continue;
            if (!rules().shouldCharge(mode, slotKind(inventory, i))) continue;
            slots.add(i);
            // The slots and fills lists stay index-aligned. The indices that chargeOrder returns
            // refer to fill and are used to look up the matching slot.
            if (other.getItem() instanceof EnergyItem producer) {
                var store = producer.detachedEnergy(other);
                long capacity = store.limits().capacity();
                // For example, 250 stored out of 1000 gives 0.25. A capacity of zero or less
                // counts as full (1.0).
                fills.add(capacity <= 0 ? 1.0 : (double) store.amount() / capacity);
            } else fills.add(-1.0); // fullness unknown
        }
        if (slots.isEmpty()) return;

        double[] fill = fills.stream().mapToDouble(Double::doubleValue).toArray();
        EnergyStore balance = energy(stack); // bound to the stack: movements persist
        // For example, an extract limit of 1000 with 400 stored gives a budget of 400, so the loop
        // never asks for more than the stack holds.
        long budget = Math.min(detachedEnergy(stack).limits().extract(), balance.amount());
        for (int index : rules().chargeOrder(fill)) {
            if (budget <= 0) break;
            // Each push draws from the bound view, so its moves are saved to this stack. A
            // negative return is treated as 0 so it cannot raise the budget.
            budget -= Math.max(0, DraconicNext.platform()
                    .pushItemEnergy(inventory, slots.get(index), balance, budget));
        }
    }

    private static CapacitorRules.Slot slotKind(Inventory inventory, int slot) {
        // Maps inventory indices to equipment slots. Plain storage slots map to null.
        EquipmentSlot equipment = Inventory.EQUIPMENT_SLOT_MAPPING.get(slot);
        // The order matters. Armor is checked first. The selected slot is a hotbar slot too, so
        // the held check must come before the hotbar check or held items would be classed as
        // hotbar.
        if (equipment != null && equipment.isArmor()) return CapacitorRules.Slot.WORN;
        if (slot == inventory.getSelectedSlot() || equipment == EquipmentSlot.OFFHAND) return CapacitorRules.Slot.HELD;
        if (Inventory.isHotbarSlot(slot)) return CapacitorRules.Slot.HOTBAR;
        return CapacitorRules.Slot.INVENTORY;
    }

    /** Any active mode glows. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return mode(stack) != 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> sink, TooltipFlag tooltipFlag) {
        // Shows the detached balance, so tier 2 shows whatever the rules' fresh store starts with.
        EnergyStore energy = detachedEnergy(stack);
        sink.accept(Component.translatable("info.draconicnext.gear_energy",
                ToolTooltips.formatNumber(energy.amount()),
                ToolTooltips.formatNumber(energy.limits().capacity()))
                .withStyle(ChatFormatting.GRAY));
        sink.accept(Component.translatable("info.de.capacitorMode.txt")
                .append(": ")
                .append(Component.translatable("info.draconicnext.capacitor_mode." + mode(stack)))
                .withStyle(ChatFormatting.AQUA));
        sink.accept(Component.translatable("info.de.changwMode.txt").withStyle(ChatFormatting.DARK_GRAY));
        // Tier 2 has no valid upgrades, so its upgrade section is left out.
        if (tier != 2)
            ToolTooltips.upgrades(stack, List.copyOf(validUpgrades(stack)), -1, sink);
    }

}

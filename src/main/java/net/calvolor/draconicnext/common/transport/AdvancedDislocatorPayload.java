/*
 * Carries one edit or use request for the held advanced dislocator from client to server and
 * applies it there. The codec reads an action ordinal, an index, a value and a name of at most 128
 * characters. `handle` then reads the held stack's data and builds a new data value for the chosen
 * action, and writes it back once at the end with `setData`. Any branch that rejects its input
 * returns before that write, so a refused request leaves the item as it was. `TELEPORT` writes the
 * selection itself and hands off to the item's normal `dislocate` path.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.ArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorItem;

/**
 * Client request to edit or use the held advanced dislocator. A bounded text
 * field rides along for the actions that take a name; the server re-validates
 * every action against the held item.
 */
public record AdvancedDislocatorPayload(Action action, int index, int value, String text) implements CustomPacketPayload {

    public enum Action { ADD, RENAME, SET_HERE, REMOVE, LOCK, SELECT, MOVE, ADD_FUEL, TELEPORT, CYCLE }

    public static final Type<AdvancedDislocatorPayload> TYPE = new Type<>(DraconicNext.id("advanced_dislocator"));

    /**
     * The ordinal is clamped rather than rejected: a received 99 becomes the last action, `CYCLE`,
     * and a negative id becomes `ADD`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedDislocatorPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(id -> Action.values()[Mth.clamp(id, 0, Action.values().length - 1)], Action::ordinal), AdvancedDislocatorPayload::action,
            ByteBufCodecs.VAR_INT, AdvancedDislocatorPayload::index,
            ByteBufCodecs.VAR_INT, AdvancedDislocatorPayload::value,
            ByteBufCodecs.stringUtf8(128), AdvancedDislocatorPayload::text,
            AdvancedDislocatorPayload::new);

    /**
     * For actions that carry no name. The empty text makes `name()` return null, so `ADD` or
     * `RENAME` built this way is refused.
     */
    public static AdvancedDislocatorPayload of(Action action, int index, int value) {
        return new AdvancedDislocatorPayload(action, index, value, "");
    }

    @Override
    public Type<AdvancedDislocatorPayload> type() {
        return TYPE;
    }

    /**
     * Does nothing when no advanced dislocator is held or the player is dead. `editable` is worked
     * out once, before the switch: an entry found at the index that is not locked. Locked entries
     * therefore cannot be renamed, re-aimed or removed.
     */
    public static void handle(AdvancedDislocatorPayload payload, ServerPlayer player) {
        ItemStack stack = AdvancedDislocatorItem.held(player);
        if (stack.isEmpty() || !player.isAlive()) {
            return;
        }
        var rules = DraconicNext.core().transportRules();
        var data = AdvancedDislocatorItem.data(stack);
        int count = data.destinations().size();
        var entry = data.entry(payload.index);
        boolean editable = entry != null && !entry.locked();

        switch (payload.action) {
            case ADD -> {
                String name = name(payload.text);
                // A new entry is refused once the list holds `rules.maxDestinations()` entries. It
                // is unlocked, set to the player's current spot and becomes selected; with 3
                // entries it lands at index 3.
                if (name == null || count >= rules.maxDestinations()) {
                    return;
                }
                var list = new ArrayList<>(data.destinations());
                list.add(new AdvancedDislocatorData.Entry(name, DislocatorItem.here(player), false));
                data = data.withDestinations(list).withSelected(list.size() - 1);
            }
            case RENAME -> {
                String name = name(payload.text);
                if (!editable || name == null) {
                    return;
                }
                data = data.with(payload.index, entry.withName(name));
            }
            case SET_HERE -> {
                if (!editable) {
                    return;
                }
                data = data.with(payload.index, entry.withDestination(DislocatorItem.here(player)));
            }
            case REMOVE -> {
                if (!editable) {
                    return;
                }
                // `editable` implies an entry was found at this index, so `remove(int)` drops that
                // position. The new selection comes from the old selection, the removed index and
                // the shrunken size.
                var list = new ArrayList<>(data.destinations());
                list.remove(payload.index);
                data = data.withDestinations(list).withSelected(rules.selectionAfterRemove(data.selected(), payload.index, list.size()));
            }
            case LOCK -> {
                if (entry == null) {
                    return;
                }
                // A nonzero value locks and zero unlocks. Only a missing entry is refused, since a
                // lock check here would leave locked entries impossible to unlock.
                data = data.with(payload.index, entry.withLocked(payload.value != 0));
            }
            // No entry check is needed because `clampSelection` bounds the index against the
            // current count.
            case SELECT -> data = data.withSelected(rules.clampSelection(payload.index, count));
            case MOVE -> {
                // A nonzero value picks one direction. A negative target means the move is not
                // possible, for example past either end of the list.
                int target = rules.moveTarget(payload.index, count, payload.value != 0);
                if (target < 0) {
                    return;
                }
                var list = new ArrayList<>(data.destinations());
                // The inner `set` puts the target's entry at the index and returns the entry that
                // was there, which the outer `set` puts at the target. The selection then follows
                // the moved entry.
                list.set(target, list.set(payload.index, list.get(target)));
                data = data.withDestinations(list).withSelected(target);
            }
            case ADD_FUEL -> {
                int perPearl = DraconicNext.config().tweaks().transport().dislocatorChargePerPearl();
                Inventory inventory = player.getInventory();
                // Count the pearls first, then take only as many as the tank needs.
                int available = inventory.clearOrCountMatchingItems(item -> item.is(Items.ENDER_PEARL), 0, player.inventoryMenu.getCraftSlots());
                // The request (value nonzero or zero) and the current fuel, the pearls on hand and
                // the charge per pearl decide how many pearls to take.
                int pearls = rules.pearlsToConsume(data.fuel(), rules.refuelRequest(payload.value != 0), available, perPearl);
                if (pearls <= 0) {
                    // Zero pearls available gives the out-of-pearls message; otherwise the tank is
                    // treated as full.
                    player.sendSystemMessage(Component.translatable(available <= 0 ? "msg.teleporterOutOfPearls.txt" : "message.draconicnext.dislocator_tank_full"), true);
                    return;
                }
                int taken = inventory.clearOrCountMatchingItems(item -> item.is(Items.ENDER_PEARL), pearls, player.inventoryMenu.getCraftSlots());
                // Fuel is credited for the pearls actually removed, not the planned count.
                data = data.withFuel(rules.fuelAfterRefuel(data.fuel(), taken, perPearl));
                // Sends the changed inventory slots to the client.
                player.inventoryMenu.broadcastChanges();
            }
            case TELEPORT -> {
                if (entry == null) {
                    return;
                }
                // Select the target and run the normal self-dislocate path.
                AdvancedDislocatorItem.setData(stack, data.withSelected(payload.index));
                ((AdvancedDislocatorItem) stack.getItem()).dislocate(stack, player, player, AdvancedDislocatorItem.heldHand(player), TransportRules.Use.SELF, true);
                return;
            }
            // The value is passed as the step for `cycleSelection` from the current selection.
            case CYCLE -> data = data.withSelected(rules.cycleSelection(data.selected(), count, payload.value));
        }
        AdvancedDislocatorItem.setData(stack, data);
    }

    /**
     * Filters the text with `StringUtil.filterText`, strips surrounding whitespace and cuts it to
     * `MAX_NAME` characters. Null or blank input yields null, which `ADD` and `RENAME` treat as a
     * refusal.
     */
    private static String name(String raw) {
        String name = StringUtil.filterText(raw == null ? "" : raw).strip();
        if (name.length() > AdvancedDislocatorData.MAX_NAME) {
            name = name.substring(0, AdvancedDislocatorData.MAX_NAME);
        }
        return name.isEmpty() ? null : name;
    }
}

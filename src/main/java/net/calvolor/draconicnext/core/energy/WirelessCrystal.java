/*
 * Extends a network crystal with up to a tier-dependent number of wireless receivers. Each
 * receiver is tracked by a per-position Device record holding its service schedule, backoff,
 * invalid-since tick and a moving average of transferred energy. A caller asks due for the
 * receivers to serve at a game tick and splits its energy with share. It then reports each outcome
 * through reportTransfer, reportUnloaded or reportInvalid, which reschedule the device. Receiver
 * positions and crystal links exclude each other, and the role is pinned to SOURCE in input mode
 * and SINK otherwise.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessReceiver;
import net.calvolor.draconicnext.api.crystal.WirelessState;

/** Wireless crystal with coordinate receivers and bounded per-receiver transfer. */
public final class WirelessCrystal extends NetworkCrystal implements WirelessCrystalController {
    static final int MAX_BACKOFF = 64;
    static final int INVALID_RECHECK = 20;
    static final int INVALID_DROP = 600;
    private static final double AVERAGE_WEIGHT = 0.125D;
    private final long maxTransfer;
    private final static class Device {
        final WirelessReceiver receiver;
        long nextService;
        int backoff = 1;
        long invalidSince = -1L;
        double average;
        Device(WirelessReceiver receiver) { this.receiver = receiver; }
    }
    private final Map<GridPosition, Device> devices = new LinkedHashMap<>();
    private boolean inputMode;
    public WirelessCrystal(GridPosition position, int tier, long capacity, long maxTransfer) {
        super(position, tier, CrystalNetwork.WIRELESS_LINKS[CrystalNetwork.checkedTier(tier)], capacity);
        if (maxTransfer < 0) throw new IllegalArgumentException("Negative wireless transfer rate");
        // setRole is overridden to ignore its argument, so this call turns the inherited RELAY
        // default into SINK while input mode is still false.
        this.maxTransfer = maxTransfer; setRole(Role.SINK);
    }
    @Override boolean reserved(GridPosition target) { return devices.containsKey(target); }
    @Override public int maxReceivers() { return CrystalNetwork.WIRELESS_RECEIVERS[tier()]; }
    @Override public int receiverReach() { return CrystalNetwork.RECEIVER_REACH[tier()]; }
    @Override public long maxTransfer() { return maxTransfer; }
    @Override public boolean inputMode() { return inputMode; }
    @Override public void setInputMode(boolean input) { this.inputMode = input; setRole(input ? Role.SOURCE : Role.SINK); }
    @Override public void setRole(Role role) { super.setRole(inputMode ? Role.SOURCE : Role.SINK); }
    @Override public List<WirelessReceiver> receivers() {
        List<WirelessReceiver> list = new ArrayList<>(devices.size());
        for (Device device : devices.values()) list.add(device.receiver);
        return list;
    }

    @Override public ReceiverLink toggleReceiver(GridPosition target, int side) {
        // Only sides 0 to 5 are accepted, and a position already used as a crystal link is
        // refused.
        if (target == null || side < 0 || side > 5 || target.equals(position()) || links.contains(target))
            return ReceiverLink.INVALID;
        // An existing receiver is unlinked before the range and limit checks, so a receiver
        // outside the current reach can still be toggled off.
        if (devices.remove(target) != null) return ReceiverLink.UNLINKED;
        if (!position().within(target, receiverReach())) return ReceiverLink.OUT_OF_RANGE;
        if (devices.size() >= maxReceivers()) return ReceiverLink.LIMIT_REACHED;
        devices.put(target, new Device(new WirelessReceiver(target, side)));
        return ReceiverLink.LINKED;
    }

    @Override public boolean removeReceiver(GridPosition target) { return devices.remove(target) != null; }
    @Override public void clearReceivers() { devices.clear(); }

    @Override public List<WirelessReceiver> due(long gameTick) {
        List<Device> all = new ArrayList<>(devices.values());
        List<WirelessReceiver> due = new ArrayList<>();
        int count = all.size();
        if (count == 0) return due;
        // The scan starts at an offset that rotates with the tick, so no receiver is always served
        // first: with three devices at tick 7 the order is 1, 2, 0.
        int start = (int) Math.floorMod(gameTick, (long) count);
        for (int i = 0; i < count; i++) {
            Device device = all.get((start + i) % count);
            if (device.nextService <= gameTick) due.add(device.receiver);
        }
        return due;
    }

    /**
     * Splits the pool evenly over the remaining receivers, rounding up,
     * and caps each share at {@code maxTransfer}.
     */
    @Override public long share(long pool, int remaining) {
        if (pool <= 0 || remaining <= 0) return 0;
        // This is ceiling division: a pool of 10 over 3 receivers gives 3 plus 1 for the
        // remainder, so 4 before the maxTransfer cap.
        long fair = (pool / remaining) + (pool % remaining == 0 ? 0 : 1);
        return Math.min(maxTransfer, fair);
    }

    @Override public void reportTransfer(GridPosition receiver, long gameTick, long transferred) {
        Device device = devices.get(receiver);
        if (device == null) return;
        long moved = Math.max(0L, transferred);
        device.invalidSince = -1L;
        // This is an exponential moving average with a weight of one eighth: from 0, a transfer of
        // 80 moves the average to 10.
        device.average += (moved - device.average) * AVERAGE_WEIGHT;
        // Any successful transfer restores service every tick, while empty transfers double the
        // wait through 1, 2, 4 and up to 64 ticks.
        device.backoff = moved > 0 ? 1 : Math.min(MAX_BACKOFF, device.backoff * 2);
        device.nextService = gameTick + device.backoff;
    }

    @Override public void reportUnloaded(GridPosition receiver, long gameTick) {
        Device device = devices.get(receiver);
        if (device == null) return;
        device.invalidSince = -1L;
        device.average -= device.average * AVERAGE_WEIGHT;
        device.backoff = MAX_BACKOFF;
        device.nextService = gameTick + MAX_BACKOFF;
    }

    @Override public boolean reportInvalid(GridPosition receiver, long gameTick) {
        Device device = devices.get(receiver);
        if (device == null) return false;
        // The first invalid report starts the clock, and a tick earlier than the recorded one
        // restarts it. Rechecks follow every 20 ticks, and true is returned once 600 ticks have
        // passed since the start.
        if (device.invalidSince < 0 || device.invalidSince > gameTick) device.invalidSince = gameTick;
        device.average = 0.0D;
        device.nextService = gameTick + INVALID_RECHECK;
        return gameTick - device.invalidSince >= INVALID_DROP;
    }

    @Override public long averageTransfer(GridPosition receiver) {
        Device device = devices.get(receiver);
        // The small epsilon keeps an average like 9.9999999999 from flooring to 9.
        return device == null ? 0L : (long) Math.floor(device.average + 1.0E-9D);
    }

    @Override public int flowLevel(GridPosition receiver) {
        Device device = devices.get(receiver);
        return device == null ? 0 : CrystalController.flowLevel(device.average, maxTransfer);
    }

    @Override public WirelessState wirelessSnapshot() {
        return new WirelessState(WirelessState.SCHEMA, snapshot(), receivers(), inputMode);
    }

    @Override public void restoreWireless(WirelessState state) {
        Objects.requireNonNull(state);
        if (state.receivers().size() > maxReceivers())
            throw new IllegalArgumentException("Wireless crystal exceeds receiver limit");
        Map<GridPosition, Device> restored = new LinkedHashMap<>();
        for (WirelessReceiver receiver : state.receivers()) {
            GridPosition target = receiver.position();
            if (target.equals(position()) || !position().within(target, receiverReach())
                    || restored.containsKey(target) || state.crystal().links().contains(target))
                throw new IllegalArgumentException("Invalid persisted wireless receiver");
            // Restored receivers start with fresh scheduling state: backoff 1, a zero average and
            // service due from tick 0.
            restored.put(target, new Device(receiver));
        }
        // New devices are installed before the crystal restore because checkedLinks rejects links
        // reserved by them. On failure the previous receivers are put back and the exception is
        // rethrown.
        Map<GridPosition, Device> previous = new LinkedHashMap<>(devices);
        devices.clear();
        devices.putAll(restored);
        try { restore(state.crystal()); } catch (RuntimeException e) {
            devices.clear(); devices.putAll(previous); throw e;
        }
        setInputMode(state.inputMode());
    }
}

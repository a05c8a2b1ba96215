package net.calvolor.draconicnext.api.crystal;

import java.util.List;

/** A crystal that also feeds, or draws from, the block faces linked to it as receivers. */
public interface WirelessCrystalController extends CrystalController {
    int maxReceivers();

    int receiverReach();

    long maxTransfer();

    boolean inputMode();

    void setInputMode(boolean input);

    List<WirelessReceiver> receivers();

    ReceiverLink toggleReceiver(GridPosition target, int side);

    boolean removeReceiver(GridPosition target);

    void clearReceivers();

    /** @return the receivers to serve on this tick, in round-robin order */
    List<WirelessReceiver> due(long gameTick);

    /** @return the share of {@code pool} for the next of {@code remaining} receivers */
    long share(long pool, int remaining);

    void reportTransfer(GridPosition receiver, long gameTick, long transferred);

    void reportUnloaded(GridPosition receiver, long gameTick);

    /** @return true when the receiver has been invalid long enough to be dropped */
    boolean reportInvalid(GridPosition receiver, long gameTick);

    long averageTransfer(GridPosition receiver);

    int flowLevel(GridPosition receiver);

    WirelessState wirelessSnapshot();

    void restoreWireless(WirelessState state);

    enum ReceiverLink { LINKED, UNLINKED, LIMIT_REACHED, OUT_OF_RANGE, INVALID }
}

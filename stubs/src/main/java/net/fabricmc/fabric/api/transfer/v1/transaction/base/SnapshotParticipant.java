// Stand-in for Fabric's SnapshotParticipant (not served here): saves its state once per transaction depth, restores it
// on abort, hands it to the enclosing transaction on a nested commit, and calls onFinalCommit after the outer commit.
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class SnapshotParticipant<T> implements TransactionContext.CloseCallback, TransactionContext.OuterCloseCallback {
    private final List<T> snapshots = new ArrayList<>();

    /** The current state, to be restored by readSnapshot; never null. */
    protected abstract T createSnapshot();

    protected abstract void readSnapshot(T snapshot);

    /** A snapshot that will not be read any more. */
    protected void releaseSnapshot(T snapshot) {
    }

    /** Called once after the outer transaction in which this participant changed has been committed. */
    protected void onFinalCommit() {
    }

    /** Call before changing state inside a transaction: saves the state once for the transaction's depth. */
    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.nestingDepth();
        while (snapshots.size() <= depth) {
            snapshots.add(null);
        }
        if (snapshots.get(depth) == null) {
            T snapshot = Objects.requireNonNull(createSnapshot(), "createSnapshot returned null");
            snapshots.set(depth, snapshot);
            transaction.addCloseCallback(this);
        }
    }

    @Override
    public void onClose(TransactionContext transaction, TransactionContext.Result result) {
        int depth = transaction.nestingDepth();
        T snapshot = snapshots.set(depth, null);
        if (result.wasAborted()) {
            readSnapshot(snapshot);
            releaseSnapshot(snapshot);
        } else if (depth > 0) {
            if (snapshots.get(depth - 1) == null) {
                // The enclosing transaction had no snapshot yet: this one is its state before the change.
                snapshots.set(depth - 1, snapshot);
                transaction.getOpenTransaction(depth - 1).addCloseCallback(this);
            } else {
                releaseSnapshot(snapshot);
            }
        } else {
            releaseSnapshot(snapshot);
            transaction.addOuterCloseCallback(this);
        }
    }

    @Override
    public void afterOuterClose(TransactionContext.Result result) {
        onFinalCommit();
    }
}

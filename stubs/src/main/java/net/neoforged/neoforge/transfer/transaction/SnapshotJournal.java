// Stand-in for NeoForge's SnapshotJournal (not served here): takes a snapshot once per transaction that the participant
// joins; reverts to it on abort, hands it to onRootCommit on commit.
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class SnapshotJournal<T> {
    private final Map<TransactionContext, T> snapshots = new IdentityHashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T originalState) {
    }

    public void updateSnapshots(TransactionContext transaction) {
        if (snapshots.containsKey(transaction)) return;
        snapshots.put(transaction, createSnapshot());
        // Every commit calls onRootCommit here; NeoForge calls it only on the outermost commit.
        transaction.onClose(committed -> {
            T snapshot = snapshots.remove(transaction);
            if (committed) onRootCommit(snapshot); else revertToSnapshot(snapshot);
        });
    }
}

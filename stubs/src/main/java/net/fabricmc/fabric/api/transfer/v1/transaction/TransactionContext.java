// Stand-in for Fabric's TransactionContext (not served here): an open transaction, as seen by participants.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    /** Opens a transaction nested in this one; this must be the innermost open transaction. */
    Transaction openNested();

    /** 0 for the outer transaction, 1 for a transaction nested in it, and so on. */
    int nestingDepth();

    /** The open transaction at the given depth (at most this one's). */
    Transaction getOpenTransaction(int nestingDepth);

    /** Called when this transaction closes, callbacks in reverse order of registration. */
    void addCloseCallback(CloseCallback callback);

    /** Called after the outer transaction has closed (and no transaction is open), in order of registration. */
    void addOuterCloseCallback(OuterCloseCallback callback);

    enum Result {
        ABORTED,
        COMMITTED;

        public boolean wasAborted() {
            return this == ABORTED;
        }

        public boolean wasCommitted() {
            return this == COMMITTED;
        }
    }

    @FunctionalInterface
    interface CloseCallback {
        void onClose(TransactionContext transaction, Result result);
    }

    @FunctionalInterface
    interface OuterCloseCallback {
        void afterOuterClose(Result result);
    }
}

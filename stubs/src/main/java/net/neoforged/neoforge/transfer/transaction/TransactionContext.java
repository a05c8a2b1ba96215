// Stand-in for NeoForge's TransactionContext (not served here): an open transaction that participants join.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Stand-in plumbing: called with true (committed) or false (aborted) when the transaction closes. */
    void onClose(java.util.function.Consumer<Boolean> callback);
}

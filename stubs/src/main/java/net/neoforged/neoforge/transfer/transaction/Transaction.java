// Stand-in for NeoForge's Transaction (not served here): a root transaction that commits or (closed uncommitted) aborts.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps one open root transaction per thread; closing it, committed or not, frees that slot and
 * runs its close callbacks newest-first with the outcome.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> OPEN = new ThreadLocal<>();

    private final List<Consumer<Boolean>> callbacks = new ArrayList<>();
    private boolean open = true;

    private Transaction() {
    }

    /** Opens this thread's root transaction; an error if one is open. */
    public static Transaction openRoot() {
        if (OPEN.get() != null) throw new IllegalStateException("A root transaction is already open on this thread");
        Transaction transaction = new Transaction();
        OPEN.set(transaction);
        return transaction;
    }

    @Override
    public void onClose(Consumer<Boolean> callback) {
        if (!open) throw new IllegalStateException("Transaction is closed");
        callbacks.add(callback);
    }

    public void commit() {
        close(true);
    }

    @Override
    public void close() {
        if (open) close(false);
    }

    private void close(boolean committed) {
        if (!open) throw new IllegalStateException("Transaction is closed");
        open = false;
        OPEN.remove();
        for (int i = callbacks.size() - 1; i >= 0; i--) callbacks.get(i).accept(committed);
    }
}

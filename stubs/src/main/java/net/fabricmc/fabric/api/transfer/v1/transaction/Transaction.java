// Stand-in for Fabric's Transaction (not served here): nested transactions with commit and abort, one stack per thread.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A final class here, whereas Fabric's Transaction is an interface; this stub also lacks Fabric's
 * static getLifecycle and getCurrentUnsafe, so the only thread-wide queries are openOuter and
 * isOpen.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<List<Transaction>> STACK = ThreadLocal.withInitial(ArrayList::new);

    private final List<Transaction> stack;
    private final int depth;
    private final List<CloseCallback> closeCallbacks = new ArrayList<>();
    private final List<OuterCloseCallback> outerCloseCallbacks; // only the outer transaction's list is used
    private boolean open = true;
    private boolean closing;

    private Transaction(List<Transaction> stack, int depth) {
        this.stack = stack;
        this.depth = depth;
        this.outerCloseCallbacks = depth == 0 ? new ArrayList<>() : null;
    }

    /** Opens the outer transaction of this thread; an error if one is open already. */
    public static Transaction openOuter() {
        List<Transaction> stack = STACK.get();
        if (!stack.isEmpty()) {
            throw new IllegalStateException("A transaction is already open on this thread; use openNested");
        }
        Transaction transaction = new Transaction(stack, 0);
        stack.add(transaction);
        return transaction;
    }

    /** True if a transaction is open on this thread. */
    public static boolean isOpen() {
        return !STACK.get().isEmpty();
    }

    @Override
    public Transaction openNested() {
        checkInnermost();
        Transaction transaction = new Transaction(stack, depth + 1);
        stack.add(transaction);
        return transaction;
    }

    @Override
    public int nestingDepth() {
        return depth;
    }

    @Override
    public Transaction getOpenTransaction(int nestingDepth) {
        if (nestingDepth < 0 || nestingDepth > depth) {
            throw new IndexOutOfBoundsException("No open transaction at depth " + nestingDepth + " (this one is at " + depth + ")");
        }
        return stack.get(nestingDepth);
    }

    @Override
    public void addCloseCallback(CloseCallback callback) {
        if (!open || closing) {
            throw new IllegalStateException("Transaction is closed or closing");
        }
        closeCallbacks.add(Objects.requireNonNull(callback));
    }

    @Override
    public void addOuterCloseCallback(OuterCloseCallback callback) {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
        stack.get(0).outerCloseCallbacks.add(Objects.requireNonNull(callback));
    }

    /** Keeps the changes made in this transaction (into the enclosing one, or for good for the outer one). */
    public void commit() {
        close(Result.COMMITTED);
    }

    /** Undoes the changes made in this transaction. */
    public void abort() {
        close(Result.ABORTED);
    }

    /** Aborts the transaction if it is still open (so try-with-resources without commit aborts). */
    @Override
    public void close() {
        if (open) {
            close(Result.ABORTED);
        }
    }

    private void close(Result result) {
        checkInnermost();
        closing = true;
        RuntimeException failure = null;
        for (int i = closeCallbacks.size() - 1; i >= 0; i--) {
            try {
                closeCallbacks.get(i).onClose(this, result);
            } catch (RuntimeException e) {
                if (failure == null) failure = e; else failure.addSuppressed(e);
            }
        }
        closeCallbacks.clear();
        stack.remove(stack.size() - 1);
        open = false;
        if (depth == 0) {
            for (OuterCloseCallback callback : outerCloseCallbacks) {
                try {
                    callback.afterOuterClose(result);
                } catch (RuntimeException e) {
                    if (failure == null) failure = e; else failure.addSuppressed(e);
                }
            }
            outerCloseCallbacks.clear();
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void checkInnermost() {
        if (!open) {
            throw new IllegalStateException("Transaction is already closed");
        }
        if (closing) {
            throw new IllegalStateException("Transaction is closing");
        }
        if (STACK.get() != stack) {
            throw new IllegalStateException("Transaction used from another thread");
        }
        if (stack.get(stack.size() - 1) != this) {
            throw new IllegalStateException("A nested transaction is still open");
        }
    }
}

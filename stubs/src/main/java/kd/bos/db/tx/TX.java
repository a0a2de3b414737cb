package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.impl.H2Database;

/**
 * Stand-in for the host platform's transactions, as JDBC transactions on the embedded database.
 * {@link #required()} joins the thread's current transaction or begins one, {@link #requiresNew()}
 * always begins one (the outer one waits). All data
 * access of the thread (DB, ORM helpers) uses the connection of the current transaction. Commit
 * listeners run after the transaction's commit or rollback.
 */
public class TX {

    static final class TxContext {
        final Connection connection;
        boolean rollbackOnly;
        final List<CommitListener> listeners = new ArrayList<>();

        TxContext(Connection connection) {
            this.connection = connection;
        }
    }

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> stack = STACK.get();
        TXHandle top = stack.peek();
        TXHandle handle = top != null && top.getContext() != null ? new TXHandle(top.getContext(), false) : begin();
        stack.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = begin();
        STACK.get().push(handle);
        return handle;
    }

    private static TXHandle begin() {
        try {
            Connection c = H2Database.newConnection();
            c.setAutoCommit(false);
            return new TXHandle(new TxContext(c), true);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin transaction: " + e.getMessage(), e);
        }
    }

    /** Whether the thread runs in a transaction. */
    public static boolean inTX() {
        TXHandle top = STACK.get().peek();
        return top != null && top.getContext() != null;
    }

    /** The connection of the thread's current transaction, or null. */
    public static Connection currentConnection() {
        TXHandle top = STACK.get().peek();
        return top == null || top.getContext() == null ? null : top.getContext().connection;
    }

    /** Adds a listener to the current transaction; without one it is told of a commit at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle top = STACK.get().peek();
        if (top == null || top.getContext() == null) {
            listener.onCommitted();
            return;
        }
        top.getContext().listeners.add(listener);
    }

    /** Tells the listeners that the transaction is about to commit; a failure marks it for rollback. */
    private static void preCommit(TxContext ctx) {
        if (ctx.rollbackOnly) {
            return;
        }
        try {
            for (CommitListener listener : new ArrayList<>(ctx.listeners)) {
                listener.preCommit();
            }
        } catch (RuntimeException e) {
            ctx.rollbackOnly = true;
            throw e;
        }
    }

    static void commitNow(TxContext ctx) {
        preCommit(ctx);
        if (ctx.rollbackOnly) {
            return;
        }
        try {
            ctx.connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("commit failed: " + e.getMessage(), e);
        }
        List<CommitListener> done = new ArrayList<>(ctx.listeners);
        ctx.listeners.clear();
        for (CommitListener listener : done) {
            listener.onCommitted();
        }
    }

    static void end(TXHandle handle) {
        RuntimeException preCommitFailure = null;
        if (handle.isOwner() && handle.getContext() != null) {
            try {
                preCommit(handle.getContext());
            } catch (RuntimeException e) {
                preCommitFailure = e;
            }
        }
        Deque<TXHandle> stack = STACK.get();
        // handles close in reverse order; a handle closed out of order also ends the ones above it
        while (!stack.isEmpty()) {
            TXHandle top = stack.pop();
            if (top == handle) {
                break;
            }
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
        if (!handle.isOwner() || handle.getContext() == null) {
            return;
        }
        TxContext ctx = handle.getContext();
        boolean committed = false;
        try {
            if (ctx.rollbackOnly) {
                ctx.connection.rollback();
            } else {
                ctx.connection.commit();
                committed = true;
            }
        } catch (SQLException e) {
            try {
                ctx.connection.rollback();
            } catch (SQLException ignored) {
                // the rollback error adds nothing to the commit error
            }
            throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
        } finally {
            try {
                ctx.connection.close();
            } catch (SQLException ignored) {
                // closing a finished connection of the embedded database does not fail in practice
            }
        }
        for (CommitListener listener : ctx.listeners) {
            if (committed) {
                listener.onCommitted();
            } else {
                listener.onRollbacked();
            }
        }
        if (preCommitFailure != null) {
            throw preCommitFailure;
        }
    }
}

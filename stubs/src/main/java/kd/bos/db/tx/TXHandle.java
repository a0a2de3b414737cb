package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction handle: closing the handle that began a
 * transaction commits it, unless some handle of the transaction was marked for rollback.
 */
public class TXHandle implements AutoCloseable {

    private final TX.TxContext context;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.TxContext context, boolean owner) {
        this.context = context;
        this.owner = owner;
    }

    /** Marks the whole transaction of this handle for rollback. */
    public void markRollback() {
        if (context != null) {
            context.rollbackOnly = true;
        }
    }

    /** Whether the transaction of this handle is marked for rollback (it ends rolled back). */
    public boolean isRollback() {
        return context != null && context.rollbackOnly;
    }

    /**
     * Commits the work done so far in the transaction of this handle (the whole transaction when
     * this handle began it) and tells its listeners; later work continues in the transaction.
     */
    public void commit() {
        if (context != null && owner) {
            TX.commitNow(context);
        }
    }

    TX.TxContext getContext() {
        return context;
    }

    boolean isOwner() {
        return owner;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
    }
}

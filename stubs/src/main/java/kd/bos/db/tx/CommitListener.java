package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction listener: told just before the transaction it was
 * added to commits (still inside it), and when it has committed or rolled back.
 */
public interface CommitListener {

    default void preCommit() {
    }

    default void onCommitted() {
    }

    default void onRollbacked() {
    }
}

package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction listener: told when the transaction it was added
 * to has committed or rolled back.
 */
public interface CommitListener {

    default void onCommitted() {
    }

    default void onRollbacked() {
    }
}

package kd.bos.orm.query;

/**
 * Stand-in for the host platform's distinct-rows marker for queries that filter on entries:
 * the query returns each selected row once.
 */
public final class WithEntityEntryDistinctable implements Distinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}

package kd.bos.entity;

/**
 * Stand-in for the host platform's sub-entry type: rows below an entry row, keyed by "fdetailid"
 * with the entry row's key in "fentryid".
 */
public class SubEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public SubEntryType() {
        this.pkColumn = "fdetailid";
        this.parentColumn = "fentryid";
    }

    public SubEntryType(String name) {
        this();
        setName(name);
    }
}

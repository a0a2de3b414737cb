package kd.bos.entity;

/**
 * Stand-in for the host platform's entry type: the rows of an entry, in their own table keyed by
 * "fentryid" with the head's key in "fid" (sub-entries: "fdetailid" and "fentryid").
 */
public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
        this.pkColumn = "fentryid";
        this.parentColumn = "fid";
    }

    public EntryType(String name) {
        this();
        setName(name);
    }
}

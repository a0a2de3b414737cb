package kd.bos.entity;

/**
 * Stand-in for the host platform's link entry type: the entry that records a bill's source rows.
 */
public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}

package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Stand-in for the host platform's entity state: whether the object came from the database, and
 * which property values (by ordinal) were set since.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    private final BitSet dirty = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty(int ordinal) {
        return dirty.get(ordinal);
    }

    public void setDirty(int ordinal) {
        if (ordinal >= 0) {
            dirty.set(ordinal);
        }
    }

    public void setDirty(boolean value) {
        if (!value) {
            dirty.clear();
        }
    }
}

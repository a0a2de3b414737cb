package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's field property: a simple property stored in a column of the
 * entity's table.
 */
public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    /** Stand-in: the 1:1 extension table holding the column (key column = the entity's), null for the entity's table. */
    private String extTable;

    public FieldProp() {
    }

    public String getExtTable() {
        return extTable;
    }

    public void setExtTable(String extTable) {
        this.extTable = extTable;
    }
}

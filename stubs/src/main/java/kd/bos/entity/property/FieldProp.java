package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's field property: a simple property stored in a column of the
 * entity's table.
 */
public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }
}

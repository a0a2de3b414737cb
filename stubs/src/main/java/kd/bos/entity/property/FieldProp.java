package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's field property: a simple property stored in a column of the
 * entity's table, with an optional display name and a "must input" flag.
 */
public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public FieldProp() {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Stand-in for the host platform's entry property: the rows of an entry (or sub-entry) of an
 * entity.
 */
public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    public EntryProp() {
    }
}

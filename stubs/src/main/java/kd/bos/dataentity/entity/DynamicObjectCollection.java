package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's object collection: a list of objects of one type (entry rows,
 * multi-value reference rows, query results), owned by a parent object.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** Creates a row of the item type, adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject item) {
        adopt(item);
        return super.add(item);
    }

    @Override
    public void add(int index, DynamicObject item) {
        adopt(item);
        super.add(index, item);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> items) {
        for (DynamicObject item : items) {
            adopt(item);
        }
        return super.addAll(items);
    }

    @Override
    public DynamicObject set(int index, DynamicObject item) {
        adopt(item);
        return super.set(index, item);
    }

    private void adopt(DynamicObject item) {
        if (item != null && parent instanceof DynamicObject) {
            item.setParent(parent);
        }
    }
}

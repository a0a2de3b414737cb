package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's collection property: a list of child rows (entry rows or the
 * rows of a multi-value reference) of one item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getValueByOrdinal(ordinal);
        if (v == null) {
            DynamicObjectCollection coll = new DynamicObjectCollection(itemType, obj);
            obj.setValueByOrdinal(ordinal, coll);
            return coll;
        }
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, obj);
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                coll.add((DynamicObject) item);
            }
        }
        obj.setValueByOrdinal(ordinal, coll);
        obj.markDirty(ordinal);
    }
}

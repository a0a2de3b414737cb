package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

/**
 * Stand-in for the host platform's reference property: a reference to an object of another
 * type. The referenced id is kept in a companion simple property (its column); the referenced
 * object is loaded from the database when first read and kept with the owning object.
 */
public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    protected DynamicObjectType complexType;
    protected DynamicSimpleProperty refIdProp;

    public DynamicComplexProperty() {
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** The companion property holding the referenced id. */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdProp == null ? null : refIdProp.getName();
    }

    /** The type of the object referenced from the given owner (fixed unless overridden). */
    public DynamicObjectType getComplexType(DynamicObject owner) {
        return complexType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        DynamicObject cached = (DynamicObject) obj.getValueByOrdinal(ordinal);
        Object id = refIdProp == null ? null : obj.getValueByOrdinal(refIdProp.getOrdinal());
        if (cached != null && (isEmptyId(id) || Objects.equals(String.valueOf(cached.getPkValue()), String.valueOf(id)))) {
            return cached;
        }
        if (isEmptyId(id)) {
            return null;
        }
        DynamicObjectType refType = getComplexType(obj);
        if (refType == null) {
            return null;
        }
        kd.bos.orm.impl.LoadGroup group = obj.getLoadGroup();
        DynamicObject loaded = group != null && refType instanceof kd.bos.entity.MainEntityType
                ? group.resolve(obj, this, refType, id) : OrmEngine.loadReference(refType, id);
        obj.setValueByOrdinal(ordinal, loaded);
        return loaded;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            obj.setValueByOrdinal(ordinal, ref);
            if (refIdProp != null) {
                Object pk = ref.getPkValue();
                obj.setValueByOrdinal(refIdProp.getOrdinal(), refIdProp.convertValue(pk == null ? refIdProp.getDefaultValue() : pk));
            }
        } else {
            obj.setValueByOrdinal(ordinal, null);
            if (refIdProp != null) {
                obj.setValueByOrdinal(refIdProp.getOrdinal(), value == null ? refIdProp.getDefaultValue() : refIdProp.convertValue(value));
            }
        }
        obj.markDirty(refIdProp != null ? refIdProp.getOrdinal() : ordinal);
    }

    /** The id to store for the reference of the given owner. */
    public Object getRefId(DynamicObject owner) {
        DynamicObject cached = (DynamicObject) owner.getValueByOrdinal(ordinal);
        Object id = refIdProp == null ? null : owner.getValueByOrdinal(refIdProp.getOrdinal());
        if (cached != null && !isEmptyId(cached.getPkValue())) {
            return cached.getPkValue();
        }
        return id;
    }

    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }
}

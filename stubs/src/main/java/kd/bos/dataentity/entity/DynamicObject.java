package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's dynamic object: an entity object whose values are read and
 * written by property name. References read as the referenced object (loaded on first read),
 * entries and multi-value references as {@link DynamicObjectCollection}s. A name with dots that
 * is no property of the type is followed through references ("org.number").
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object[] values;
    private transient Object parent;
    private DataEntityState dataEntityState = new DataEntityState();
    private transient boolean initializing;
    private transient kd.bos.orm.impl.LoadGroup loadGroup;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        this.values = new Object[dynamicObjectType.getProperties().size()];
        for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
            if (p instanceof DynamicSimpleProperty) {
                values[p.getOrdinal()] = ((DynamicSimpleProperty) p).getDefaultValue();
            } else if (p instanceof DynamicCollectionProperty) {
                values[p.getOrdinal()] = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            }
        }
    }

    /** A plain object (used for flat result rows); the flag is kept for callers' sake. */
    public DynamicObject(DynamicObjectType dynamicObjectType, boolean isQueryObj) {
        this(dynamicObjectType);
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = dynamicObjectType.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The objects loaded together with this one (they share referenced objects), or null. */
    public kd.bos.orm.impl.LoadGroup getLoadGroup() {
        return loadGroup;
    }

    public void setLoadGroup(kd.bos.orm.impl.LoadGroup loadGroup) {
        this.loadGroup = loadGroup;
    }

    /** Starts filling the object: values set until {@link #endInit()} are not marked as changed. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperties().containsKey(name);
    }

    // ---- raw value slots (used by the properties) ----

    public Object getValueByOrdinal(int ordinal) {
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }

    public void setValueByOrdinal(int ordinal, Object value) {
        if (ordinal >= values.length) {
            values = Arrays.copyOf(values, Math.max(ordinal + 1, dynamicObjectType.getProperties().size()));
        }
        values[ordinal] = value;
    }

    public void markDirty(int ordinal) {
        if (!initializing) {
            dataEntityState.setDirty(ordinal);
        }
    }

    // ---- get / set ----

    public Object get(String name) {
        IDataEntityProperty p = dynamicObjectType.getProperties().get(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && dynamicObjectType.getProperties().containsKey(name.substring(0, dot))) {
            IDataEntityProperty first = dynamicObjectType.getProperties().get(name.substring(0, dot));
            if (first instanceof DynamicComplexProperty && "id".equals(name.substring(dot + 1))
                    && ((DynamicComplexProperty) first).getRefIdProp() != null) {
                // the referenced id is known without loading the referenced object
                Object id = ((DynamicComplexProperty) first).getRefId(this);
                return DynamicComplexProperty.isEmptyId(id) && first.getValue(this) == null ? null : id;
            }
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        throw noProperty(name);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = dynamicObjectType.getProperties().get(name);
        if (p == null) {
            int dot = name == null ? -1 : name.indexOf('.');
            if (dot > 0 && dynamicObjectType.getProperties().containsKey(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    ((DynamicObject) head).set(name.substring(dot + 1), value);
                    return;
                }
            }
            throw noProperty(name);
        }
        p.setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    private ORMDesignException noProperty(String name) {
        return new ORMDesignException("BOS_ORM_PROPERTY_NOT_EXIST",
                String.format("实体类型%s中不存在名为%s的属性", dynamicObjectType.getName(), name));
    }

    // ---- typed getters ----

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public Date getDate(String name) {
        return (Date) DynamicSimpleProperty.convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new OrmLocaleValue(v.toString());
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return (BigDecimal) DynamicSimpleProperty.convert(v, BigDecimal.class);
    }

    static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        return (Boolean) DynamicSimpleProperty.convert(v, Boolean.class);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(dynamicObjectType.getName())).append('{');
        boolean first = true;
        for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
            if (p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(p.getName()).append('=').append(toStr(getValueByOrdinal(p.getOrdinal())));
        }
        return sb.append('}').toString();
    }
}

package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's dynamic property: a property of a {@link DynamicObjectType},
 * whose value sits in the object's value slot given by the property's ordinal.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected String alias = "";
    protected Class<?> propertyType = Object.class;
    protected int ordinal = -1;
    protected LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }


    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    /** The default value of a new object. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getValueByOrdinal(ordinal);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        obj.setValueByOrdinal(ordinal, convertValue(value));
        obj.markDirty(ordinal);
    }

    /** Stores a value as given, without conversion or change tracking. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setValueByOrdinal(ordinal, value);
    }

    /** Converts a value given to {@link #setValue} to the property's type. */
    protected Object convertValue(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}

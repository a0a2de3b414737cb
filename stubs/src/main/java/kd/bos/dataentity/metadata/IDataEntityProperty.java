package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's entity property: a named value of an entity type, stored in a
 * table column (its alias) unless it is a reference or a collection.
 */
public interface IDataEntityProperty {

    String getName();

    /** The column name of the property (empty for properties without a column). */
    String getAlias();

    Class<?> getPropertyType();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    LocaleString getDisplayName();

    boolean isDbIgnore();
}

package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the host platform's entity type (a bill head, an entry, a multi-value reference
 * row): a table with a key column and, for child rows, the column holding the parent's key.
 * Types are built from the metadata resource files by {@link EntityMetadataLoader}.
 */
public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    /** Key column of the rows ("fid" for heads, "fentryid" for entries). */
    protected String pkColumn = "fid";
    /** Column holding the parent row's key (child rows only). */
    protected String parentColumn;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /**
     * The fields of this type by name: plain fields, references and multi-value references; not
     * the key, the id properties of references, an entry's sequence number or entries.
     */
    public Map<String, IDataEntityProperty> getFields() {
        java.util.Set<IDataEntityProperty> refIds = new java.util.HashSet<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                refIds.add(((DynamicComplexProperty) p).getRefIdProp());
            }
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp || p == getPrimaryKey() || refIds.contains(p)
                    || (parentColumn != null && "seq".equals(p.getName()))) {
                continue;
            }
            fields.put(p.getName(), p);
        }
        return fields;
    }

    /** The entries directly below this type. */
    public Map<String, EntryType> getEntries() {
        Map<String, EntryType> entries = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                entries.put(p.getName(), (EntryType) ((DynamicCollectionProperty) p).getItemType());
            }
        }
        return entries;
    }

    /** A property of this type or of any entry below it. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (EntryType entry : getEntries().values()) {
            p = entry.findProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}

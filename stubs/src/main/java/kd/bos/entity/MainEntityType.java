package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's main entity type (a bill or base data head) with its entries.
 */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The name of the entity's main organization field (empty when it has none). */
    public String getMainOrg() {
        return mainOrg == null ? "" : mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** This head and every entry and sub-entry, by name (the head under the entity's name). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (EntryType entry : type.getEntries().values()) {
            collect(entry, all);
        }
    }

    /** The fields of the head and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }
}

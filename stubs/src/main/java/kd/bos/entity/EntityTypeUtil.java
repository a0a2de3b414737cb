package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.filter.FilterField;

/**
 * Stand-in for the host platform's entity type helper: the filterable fields of an entity. Each
 * plain field of the head and of every entry is one field; a reference gives its number and name
 * ("org.number", "org.name"). Keys, entry sequence numbers and multi-value fields are left out.
 */
public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            EntityType entity = e.getValue();
            String prefix = entity == type ? "" : entryPath(type, entity) + ".";
            Set<IDataEntityProperty> refIds = new HashSet<>();
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                    refIds.add(((DynamicComplexProperty) p).getRefIdProp());
                }
            }
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p == entity.getPrimaryKey() || refIds.contains(p) || p instanceof DynamicCollectionProperty
                        || (entity != type && "seq".equals(p.getName()))) {
                    continue;
                }
                if (p instanceof DynamicComplexProperty) {
                    for (String sub : new String[]{"number", "name"}) {
                        String name = p.getName() + "." + sub;
                        fields.add(new FilterField(name, prefix + name));
                    }
                } else {
                    fields.add(new FilterField(p.getName(), prefix + p.getName()));
                }
            }
        }
        return fields;
    }

    /** The dotted path of an entry from the head ("entry" or "entry.subentry"). */
    private static String entryPath(MainEntityType head, EntityType entry) {
        StringBuilder path = new StringBuilder(entry.getName());
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType parent = entry.getParent();
        while (parent != null && parent != head) {
            path.insert(0, parent.getName() + ".");
            parent = parent.getParent();
        }
        return path.toString();
    }
}

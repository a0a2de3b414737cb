package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's reference loading of one load: the objects (heads and rows)
 * loaded together share the referenced objects. When a reference is first read, the references
 * of the same field in all rows of that load are read in one query.
 */
public final class LoadGroup {

    private final Map<DynamicObjectType, List<DynamicObject>> rowsByType = new HashMap<>();
    private final Map<String, DynamicObject> cache = new HashMap<>();
    private final Set<String> missing = new HashSet<>();

    synchronized void add(DynamicObject row) {
        rowsByType.computeIfAbsent(row.getDynamicObjectType(), t -> new ArrayList<>()).add(row);
        row.setLoadGroup(this);
    }

    private static String key(DynamicObjectType type, Object id) {
        return type.getName() + "#" + OrmEngine.key(id);
    }

    /** The referenced object of the owner's reference field, or null when it is not stored. */
    public synchronized DynamicObject resolve(DynamicObject owner, DynamicComplexProperty prop, DynamicObjectType refType, Object id) {
        String wanted = key(refType, id);
        if (cache.containsKey(wanted) || missing.contains(wanted)) {
            return cache.get(wanted);
        }
        Set<Object> ids = new LinkedHashSet<>();
        ids.add(OrmEngine.key(id));
        for (DynamicObject row : rowsByType.getOrDefault(owner.getDynamicObjectType(), Collections.emptyList())) {
            if (row.getValueByOrdinal(prop.getOrdinal()) != null) {
                continue;
            }
            Object rowId = prop.getRefId(row);
            if (DynamicComplexProperty.isEmptyId(rowId) || prop.getComplexType(row) != refType) {
                continue;
            }
            String k = key(refType, rowId);
            if (!cache.containsKey(k) && !missing.contains(k)) {
                ids.add(OrmEngine.key(rowId));
            }
        }
        for (DynamicObject obj : OrmEngine.loadByIds((MainEntityType) refType, ids)) {
            cache.put(key(refType, obj.getPkValue()), obj);
        }
        for (Object each : ids) {
            String k = key(refType, each);
            if (!cache.containsKey(k)) {
                missing.add(k);
            }
        }
        return cache.get(wanted);
    }
}

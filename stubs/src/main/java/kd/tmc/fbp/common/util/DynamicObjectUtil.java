package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Stand-in for the treasury base library's object helper: copies the values of one object into
 * another by property name (entries and multi-value rows as new rows), leaving out the named
 * properties and the row ids.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    public static void copy(DynamicObject source, DynamicObject target, String[] ignoreProps) {
        Set<String> ignore = ignoreProps == null ? new HashSet<>() : new HashSet<>(Arrays.asList(ignoreProps));
        copyValues(source, target, ignore);
    }

    private static void copyValues(DynamicObject source, DynamicObject target, Set<String> ignore) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (ignore.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            IDataEntityProperty tp = target.getDynamicObjectType().getProperties().get(name);
            if (p == source.getDynamicObjectType().getPrimaryKey() || isRefIdOf(source, p)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                if (!(tp instanceof DynamicCollectionProperty)) {
                    continue;
                }
                DynamicObjectCollection from = (DynamicObjectCollection) p.getValue(source);
                DynamicObjectCollection to = (DynamicObjectCollection) tp.getValue(target);
                to.clear();
                for (DynamicObject row : from) {
                    DynamicObject copy = to.addNew();
                    copyValues(row, copy, new HashSet<>());
                }
            } else if (p instanceof DynamicComplexProperty) {
                Object refId = ((DynamicComplexProperty) p).getRefId(source);
                if (tp instanceof DynamicComplexProperty && ((DynamicComplexProperty) tp).getRefIdProp() != null) {
                    DynamicObject cached = (DynamicObject) source.getValueByOrdinal(p.getOrdinal());
                    target.set(tp, cached != null ? cached : refId);
                }
            } else if (!(tp instanceof DynamicCollectionProperty) && !(tp instanceof DynamicComplexProperty)) {
                target.set(tp, p.getValue(source));
            }
        }
    }

    private static boolean isRefIdOf(DynamicObject obj, IDataEntityProperty p) {
        for (IDataEntityProperty other : obj.getDynamicObjectType().getProperties()) {
            if (other instanceof DynamicComplexProperty && ((DynamicComplexProperty) other).getRefIdProp() == p) {
                return true;
            }
        }
        return false;
    }
}

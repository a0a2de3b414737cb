package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the treasury base library's helper of expression forms: the fields of an entity
 * an expression can use, with their captions. Keys are field names, or "entry.field" with
 * withEntryPrefix; entry fields are included with includeEntries; excluded names are left out.
 * Fields without a caption show their name.
 */
public final class ExpressionFromHelper {

    private ExpressionFromHelper() {
    }

    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean withEntryPrefix,
                                                           boolean includeEntries, String[] excluded) {
        Set<String> skip = new HashSet<>(Arrays.asList(excluded == null ? new String[0] : excluded));
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        for (Map.Entry<String, EntityType> e : main.getAllEntities().entrySet()) {
            boolean isMain = e.getValue() == main || entityNumber.equals(e.getKey());
            if (!isMain && !includeEntries) {
                continue;
            }
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                String key = isMain || !withEntryPrefix ? p.getName() : e.getKey() + "." + p.getName();
                if (skip.contains(p.getName()) || skip.contains(key) || columns.containsKey(key)) {
                    continue;
                }
                LocaleString caption = p.getDisplayName();
                columns.put(key, caption == null ? new LocaleString(p.getName()) : caption);
            }
        }
        return columns;
    }
}

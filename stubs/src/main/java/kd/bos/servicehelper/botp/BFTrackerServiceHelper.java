package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's bill tracker: the upstream (source) and downstream (target)
 * bills of bills, all levels, from the stored links of the host entity botp_billtracker
 * (sbillentity, sbillid, tbillentity, tbillid). The result maps each entity to its bill ids,
 * nearest level first.
 */
public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "tbillentity", "tbillid", "sbillentity", "sbillid");
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "sbillentity", "sbillid", "tbillentity", "tbillid");
    }

    private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds, String fromEntity, String fromId,
                                                   String toEntity, String toId) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        List<Object[]> level = new ArrayList<>();
        level.add(new Object[]{entityNumber, new ArrayList<>(Arrays.asList(billIds))});
        HashSet<String> seen = new HashSet<>();
        for (Long id : billIds) {
            seen.add(entityNumber + "|" + id);
        }
        while (!level.isEmpty()) {
            List<Object[]> next = new ArrayList<>();
            for (Object[] group : level) {
                @SuppressWarnings("unchecked")
                List<Long> ids = (List<Long>) group[1];
                DynamicObjectCollection links = QueryServiceHelper.query("botp_billtracker", toEntity + "," + toId,
                        new QFilter[]{new QFilter(fromEntity, "=", group[0]), new QFilter(fromId, "in", ids)});
                Map<String, List<Long>> byEntity = new LinkedHashMap<>();
                for (DynamicObject link : links) {
                    String entity = link.getString(toEntity);
                    long id = link.getLong(toId);
                    if (seen.add(entity + "|" + id)) {
                        found.computeIfAbsent(entity, k -> new HashSet<>()).add(id);
                        byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(id);
                    }
                }
                for (Map.Entry<String, List<Long>> e : byEntity.entrySet()) {
                    next.add(new Object[]{e.getKey(), e.getValue()});
                }
            }
            level = next;
        }
        return found;
    }
}

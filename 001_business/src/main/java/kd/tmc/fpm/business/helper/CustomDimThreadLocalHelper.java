/*
 * Holds, per thread, the custom dimension lookups used during calculation: dimension number to id,
 * id back to number, and member id to dimension id. The member map is loaded from fpm_member when
 * a CustomDimInfo is built from a non-empty number map. The first get on a thread yields an empty
 * info without any query. clean drops the thread's value; without it, a later task on the same
 * pooled thread sees the previous maps.
 */
package kd.tmc.fpm.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 执行计算时，自定义维度信息本地线程
 */
public class CustomDimThreadLocalHelper {

    /**
     * withInitial means get never returns null; an empty CustomDimInfo is created lazily per
     * thread.
     */
    private static ThreadLocal<CustomDimInfo> customDimInfoThreadLocal = ThreadLocal.withInitial(CustomDimInfo::new);

    public static void clean() {
        customDimInfoThreadLocal.remove();
    }

    public static CustomDimInfo get(){
        return customDimInfoThreadLocal.get();
    }

    public static void set(CustomDimInfo customDimInfo) {
        customDimInfoThreadLocal.set(customDimInfo);
    }

    /**
     * Building the info here runs the fpm_member query on the calling thread before the value is
     * stored.
     */
    public static void set(Map<String, Long> customDimNumberIdMap){
        customDimInfoThreadLocal.set(new CustomDimInfo(customDimNumberIdMap));
    }

    public static class CustomDimInfo {

        /**
         * key:自定义维度编码, value:自定义维度id
         */
        private Map<String, Long> customDimNumberIdMap;

        /**
         * Reverse of customDimNumberIdMap. Collectors.toMap throws IllegalStateException if two
         * numbers map to the same id.
         */
        private Map<Long, String> customIdDimNumberMap;

        /**
         * key:自定义维度成员id, value:自定义维度id
         */
        private Map<Long, Long> customDimMemberDimMap;

        public CustomDimInfo() {
            this(Collections.emptyMap());
        }

        public CustomDimInfo(Map<String, Long> customDimNumberIdMap) {
            // The given map is stored by reference, not copied.
            this.customDimNumberIdMap = customDimNumberIdMap;
            this.customDimMemberDimMap =  new HashMap<>(216);
            this.customIdDimNumberMap = customDimNumberIdMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            init();
        }

        public Long getCustomDimIdByMemberId(Long memberId){
            // An unknown member yields 0L instead of null.
            return customDimMemberDimMap.getOrDefault(memberId, 0L);
        }

        public String getDimNumberByMemberId(Long memberId){
            // Chains both lookups. An unknown member maps to dimension id 0L, which yields ""
            // unless 0L is itself a dimension id.
            return customIdDimNumberMap.getOrDefault(getCustomDimIdByMemberId(memberId), "");
        }

        private void init(){
            // An empty number map skips the query, which is why the no-argument constructor
            // touches no data.
            if (MapUtils.isEmpty(customDimNumberIdMap)){
                return;
            }
            Collection<Long> customDimIds = customDimNumberIdMap.values();
            String dimIdProp = String.join(".", "dimension", "id");
            String selectFields =  String.join(",", "id", dimIdProp);
            // Selects each member's id and its dimension id, for members whose dimension is one of
            // the custom dimension ids.
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", selectFields,
                    new QFilter[]{new QFilter(dimIdProp, "in", customDimIds)});
            for (DynamicObject dy : query) {
                // putIfAbsent keeps the first row's dimension for a member id that appears more
                // than once.
                customDimMemberDimMap.putIfAbsent(dy.getLong("id"), dy.getLong(dimIdProp));
            }
        }

    }


}

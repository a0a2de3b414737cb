/*
 * Preloads base data referenced by report calculation values. Values whose type is base data are
 * grouped by the entity type carried in the value type, with the calc value itself as the record
 * id. Each group is then loaded in one call and stored by primary key in the inherited map, which
 * the lookup methods read.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

import org.apache.commons.lang3.StringUtils;

public class ReportBaseDataByCalcValProvider extends FpmBaseDataProvider {
    public ReportBaseDataByCalcValProvider(List<ReportCalcVal> calcValList) {
        initDataMap(calcValList);
    }

    private void initDataMap(List<ReportCalcVal> calcValList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (ReportCalcVal reportCalcVal : calcValList) {
            ReportValueType valueType = reportCalcVal.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            // Only base-data values take part; the value type's own value names the entity type.
            if (ReportCellType.BASE_DATA == reportCellType) {
                Object value = valueType.getValue();
                // Skips entries with no id or no entity type, so no group is made for them.
                if(value != null && reportCalcVal.getValue() != null && StringUtils.isNotEmpty(value.toString())){
                    Set<Object> idSet = baseDataIdMap.get(value.toString());
                    // Ids collect in a set per entity type, so the same id seen twice is loaded
                    // once.
                    idSet = idSet == null ? new HashSet<>(10) : idSet;
                    idSet.add(reportCalcVal.getValue());
                    baseDataIdMap.put(value.toString(), idSet);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Ids are parsed as Long through their string form, so an id that isn't numeric
                // throws NumberFormatException.
                List<Long> collect = idSet.stream().map(item->Long.valueOf(item.toString())).collect(Collectors.toList());
                // Records come back keyed by primary key, so getBaseData must be called with a key
                // equal to that value.
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(item -> item.getPkValue(), o1 -> o1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}

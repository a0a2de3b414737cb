/*
 * Preloads base data referenced by report calculation models. For every model it gathers the page,
 * row, column and data values and keeps those whose value type is base data. It groups their ids
 * by the entity type named in the value type. Each entity type's ids are then loaded in one call
 * and stored by primary key in the inherited map for the lookup methods.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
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
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

import org.apache.commons.lang3.StringUtils;

public class ReportBaseDataProvider extends FpmBaseDataProvider {
    public ReportBaseDataProvider(List<ReportCalcModel> calcModelList) {
        initDataMap(calcModelList);
    }

    private void initDataMap(List<ReportCalcModel> calcModelList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        // Filled across all models without being cleared. Because ids go into sets, values visited
        // again add nothing.
        List<ReportCalcVal> calValList = new ArrayList<>(10);
        for (ReportCalcModel calcModel : calcModelList) {
            calValList.addAll(calcModel.getPageDimValList());
            calValList.addAll(calcModel.getRowDimValList());
            calValList.addAll(calcModel.getColDimValList());
            calValList.addAll(calcModel.getDataValList());

            for (ReportCalcVal reportCalcVal : calValList) {
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                if (ReportCellType.BASE_DATA == reportCellType) {
                    Object value = valueType.getValue();
                    // Besides needing both values, the id must have a non-empty string form and
                    // must not parse to 0, so a zero id never reaches the load. A non-numeric id
                    // throws NumberFormatException right here.
                    if(value != null && reportCalcVal.getValue() != null
                            && StringUtils.isNotEmpty(reportCalcVal.getValue().toString()) && StringUtils.isNotEmpty(value.toString())
                            &&Long.valueOf(reportCalcVal.getValue().toString()).compareTo(Long.valueOf(0L)) !=0 ){
                        Set<Object> idSet = baseDataIdMap.get(value.toString());
                        // One set per entity type: for example, ids 3, 0 and 3 under one type
                        // leave {3}.
                        idSet = idSet == null ? new HashSet<>(10) : idSet;
                        idSet.add(reportCalcVal.getValue());
                        baseDataIdMap.put(value.toString(), idSet);
                    }
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Only ids that passed the same Long parse in the filter above are in these sets.
                List<Long> collect = idSet.stream().map(item->Long.valueOf(item.toString())).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(item -> item.getPkValue(), o1 -> o1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}

/*
 * Preloads base data referenced by spreadsheet cells. It groups the values of picker-widget cells
 * by the entity type each widget names. It then loads each group's records in one call and stores
 * them by primary key in the inherited map for later lookups.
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
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.lang3.StringUtils;

public class ReportBaseDataByCacheCellProvider extends FpmBaseDataProvider {
    public ReportBaseDataByCacheCellProvider(List<Cell> cacheCellList) {
        initDataMap(cacheCellList);
    }

    private void initDataMap(List<Cell> cacheCellList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (Cell reportCalcVal : cacheCellList) {
            CellTypeEnum cellType = reportCalcVal.getCellType();
            // Only picker-widget cells are considered. The widget value is taken as the entity
            // type and the cell value as the record id.
            if (CellTypeEnum.F7WIDGET == cellType) {
                Object value = reportCalcVal.getWidgetValue();
                // Cells lacking either value, or with an empty entity type, are skipped.
                if(value != null && reportCalcVal.getValue() != null && StringUtils.isNotEmpty(value.toString())){
                    Set<Object> idSet = baseDataIdMap.get(value.toString());
                    // A set per entity type removes repeats: for example, three cells of the same
                    // type holding ids 5, 5 and 7 lead to one load of two ids.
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
                // Ids are parsed as Long from their string form, so a non-numeric cell value
                // throws NumberFormatException.
                List<Long> collect = idSet.stream().map(item->Long.valueOf(item.toString())).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(item -> item.getPkValue(), o1 -> o1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}

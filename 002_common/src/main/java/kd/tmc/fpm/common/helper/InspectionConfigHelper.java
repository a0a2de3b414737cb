/*
 * Builds the default, system-preset inspection configuration records for a model. A static block
 * fills a fixed list of two entries: execution quota consistency inspection and
 * source-bill-not-exist inspection. initData checks each entry against fpm_inspection_config and
 * creates an unsaved record for every entry the model does not yet have. The list of new records
 * is returned, and this method does not save them.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.InspectionHandleTypeEnum;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;
import kd.tmc.fpm.common.enums.InspectionTypeEnum;

public class InspectionConfigHelper {

    /**
     * Preset entries in creation order. Each map's type and scope keys are used both to look up an
     * existing record and to fill in a new one.
     */
    private static final List<Map<String, Object>> entryDefaultDataList;

    static{
        entryDefaultDataList = new ArrayList<>(2);
        // 执行额度一致性巡检配置数据
        Map<String, Object> entryData = new HashMap<>(4);
        entryData.put("inspectiontype", InspectionTypeEnum.EXEC_CONSISTENCY_INSPECTION.getValue());
        entryData.put("inspectionscope", InspectionScopeEnum.REPORT_INSPECTION.getValue());
        entryData.put("systempreset", true);
        entryData.put("name", ResManager.loadKDString("执行额度一致性巡检", "InspectionConfigHelper_0", "tmc-fpm-common", new Object[0]));
        entryData.put("inspectioninfo", ResManager.loadKDString("1、按照维度组合检查执行记录累计执行额度与计划表内的预占、实际执行数是否有差异；2、检查上级计划科目、上级汇总层级中的实占和预占数据是否与下级累加相等。", "InspectionConfigHelper_1", "tmc-fpm-common", new Object[0]));
        entryDefaultDataList.add(entryData);

        // 源单不存在巡检配置数据
        entryData = new HashMap<>(4);
        entryData.put("inspectiontype", InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue());
        entryData.put("inspectionscope", InspectionScopeEnum.BILL_NOT_EXIST.getValue());
        entryData.put("systempreset", true);
        entryData.put("name", ResManager.loadKDString("源单不存在巡检", "InspectionConfigHelper_2", "tmc-fpm-common", new Object[0]));
        entryData.put("inspectioninfo", ResManager.loadKDString("业务单据已被删除，而关联执行记录仍存在未释放的预占或实占额度。", "InspectionConfigHelper_3", "tmc-fpm-common", new Object[0]));
        entryDefaultDataList.add(entryData);
    }

    public static List<DynamicObject> initData(DynamicObject model){
        List<DynamicObject> dataList = new ArrayList<>();
        // The model must be non-null and must have an id. The creator is read as creator.id so
        // that it can be set on each new record.
        Long modelId = model.getLong("id");
        long creatorId = model.getLong("creator.id");
        int i = 0, n = 1;
        while(i < entryDefaultDataList.size()){
            Map<String, Object> objectMap = entryDefaultDataList.get(i);
            Object inspectionType = objectMap.get("inspectiontype");
            Object inspectionScope = objectMap.get("inspectionscope");
            // The match requires the same model, type and scope, with the preset flag set to "1".
            // A user-made record with the same type and scope therefore does not stop the preset
            // one from being created.
            QFilter qFilter = new QFilter("bodysys","=", modelId);
            qFilter.and(new QFilter("inspectiontype","=", inspectionType));
            qFilter.and(new QFilter("inspectionscope","=", inspectionScope));
            qFilter.and(new QFilter("systempreset","=", "1"));
            // One existence query runs per entry. Calling this again before saving the earlier
            // result gives the same records again, so duplicates are avoided only once the earlier
            // list has been saved.
            boolean exists = TmcDataServiceHelper.exists("fpm_inspection_config", new QFilter[]{qFilter});
            if(!exists){
                // New records start disabled ("0") with the manual handle type. Name, info and
                // preset flag are copied from the entry map.
                DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_inspection_config");
                newObj.set("systempreset",objectMap.get("systempreset"));
                newObj.set("bodysys",model);
                newObj.set("inspectiontype",objectMap.get("inspectiontype"));
                newObj.set("inspectionscope",objectMap.get("inspectionscope"));
                newObj.set("name",objectMap.get("name"));
                newObj.set("enable","0");
                newObj.set("creator",creatorId);
                newObj.set("handletype", InspectionHandleTypeEnum.MANUAL_HANDLE.getValue());
                newObj.set("inspectioninfo",objectMap.get("inspectioninfo"));
                dataList.add(newObj);
            }
            i++;n++;
        }
        return dataList;
    }
}

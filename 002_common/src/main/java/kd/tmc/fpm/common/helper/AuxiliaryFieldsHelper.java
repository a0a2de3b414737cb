/*
 * Builds the preset auxiliary-field records that a model does not have yet. A static list holds
 * three templates (remark, difference reason, adjust reason), each giving type, name and usetype.
 * initData walks that list and, for each template, queries fpm_auxiliaryfields for a row with the
 * same bodysys and type. It creates a new object only when no such row exists. It returns the new
 * objects and does not save them.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;
import kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum;

public class AuxiliaryFieldsHelper {

    /**
     * Templates in list order; a template's position decides the number suffix of the record built
     * from it.
     */
    private static final List<Map<String,Object>> entryDefaultDataList = new ArrayList<> (2);

    static {

        Map<String,Object> entryData = new HashMap<> (3);
        entryData.put("type", AuxiliaryFieldTypeEnum.REMARK.getValue());
        entryData.put("name",AuxiliaryFieldTypeEnum.REMARK.getNameStr());
        entryData.put("usetype",AuxiliaryFieldUseTypeEnum.PLAN.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (3);
        entryData.put("type", AuxiliaryFieldTypeEnum.DIFFERENT_REASON.getValue());
        entryData.put("name",AuxiliaryFieldTypeEnum.DIFFERENT_REASON.getNameStr());
        entryData.put("usetype",AuxiliaryFieldUseTypeEnum.EXEC_DEVIATION_ANALYSIS.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (3);
        entryData.put("type", AuxiliaryFieldTypeEnum.ADJUST_REASON.getValue());
        entryData.put("name",AuxiliaryFieldTypeEnum.ADJUST_REASON.getNameStr());
        entryData.put("usetype",AuxiliaryFieldUseTypeEnum.PLAN.getValue());
        entryDefaultDataList.add(entryData);

    }

    public static List<DynamicObject> initData(DynamicObject model) {
        List<DynamicObject> dataList = new ArrayList<>();
        String modelNumber = model.getString("number");
        Long modelId = model.getLong("id");
        // Creator of the new records is copied from the model's creator, not from the current
        // user.
        long creatorId = model.getLong("creator.id");

        int i = 0;
        // n is the 1-based template position and rises on every pass, even when a record is
        // skipped. Model number M1 gives M1-S01, M1-S02, M1-S03, and if only the second is missing
        // it alone is created as M1-S02.
        int n = 1;
        while (i < entryDefaultDataList.size()) {
            Map<String, Object> objectMap = entryDefaultDataList.get(i);
            //过滤当前单据该字段是否存在
            QFilter existQ = new QFilter("bodysys", "=", model.get("id"))
                .and("type", "=", objectMap.get("type"));
            // One exists query per template, matched on model id and type only, so a row already
            // present with that type blocks a duplicate whatever its name or usetype.
            boolean exists = TmcDataServiceHelper.exists("fpm_auxiliaryfields", new QFilter[]{existQ});
            if (!exists) {
                DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_auxiliaryfields");
                newObj.set("ispreset", objectMap.get("ispreset"));
                newObj.set("number", modelNumber + "-S0" + n);
                newObj.set("bodysys", modelId);
                newObj.set("type", objectMap.get("type"));
                newObj.set("usetype", objectMap.get("usetype"));
                newObj.set("name", objectMap.get("name"));
                newObj.set("ispreset", "1");
                // New records are marked preset and enabled.
                newObj.set("enable", "1");
                newObj.set("creator", creatorId);
                dataList.add(newObj);
            }
            i++;
            n++;
        }
        return dataList;
    }
}

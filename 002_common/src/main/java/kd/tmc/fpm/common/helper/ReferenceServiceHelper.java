/*
 * Finds, for each given body-system id, the records in several fpm entities that point at it, and
 * returns one ReferenceResult per input id. The one-argument overload runs one "in" query per
 * entity over the whole id list and groups each result set by its linking id. It then walks the
 * input ids in order and copies the matching record ids into a per-source map keyed by entity
 * number. The two-argument overload calls it first and, when asked, loads the full objects for
 * those ids entity by entity and attaches them to the same results.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.result.ReferenceResult;

/**
 * 引用检测服务
 */
public class ReferenceServiceHelper {

    /**
     * needDetailObj is unboxed by the if, so it must not be null; when false the id-only results
     * are returned unchanged.
     */
    public static List<ReferenceResult> bodySysReference(List<Long> bodySysIdList, Boolean needDetailObj) {

        List<ReferenceResult> referenceResults = bodySysReference(bodySysIdList);
        if (needDetailObj) {
            for (ReferenceResult referenceResult : referenceResults) {
                Map<String, List<Object>> objIdMap = referenceResult.getReferenceObjIdMap();
                // A plain HashMap, so the entity order kept in the id map is not carried over to
                // the loaded-object map.
                Map<String, List<DynamicObject>> referenceObjMap = new HashMap<>(objIdMap.size());
                for (Map.Entry<String, List<Object>> entry : objIdMap.entrySet()) {
                    String entityNumber = entry.getKey();
                    // One load per entity key per result, using the metadata type looked up from
                    // the entity number that keys the id list.
                    DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(entry.getValue().toArray(), MetadataServiceHelper.getDataEntityType(entityNumber));
                    referenceObjMap.put(entityNumber, Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                }
                referenceResult.setReferenceObjMap(referenceObjMap);
            }
        }
        return referenceResults;
    }

    public static List<ReferenceResult> bodySysReference(List<Long> bodySysIdList) {

        // The capacity is only an initial size; one entry is added per input id.
        List<ReferenceResult> result = new ArrayList<>(10);
        // 维度
        //  'fpm_dimension'
        DynamicObjectCollection dimColl =  QueryServiceHelper.query("fpm_dimension",
                "id,bodysystem.id",
                new QFilter[]{new QFilter("bodysystem.id", "in", bodySysIdList)});
        // Each query uses a single "in" filter over the full list, so the number of queries stays
        // fixed however many ids are passed; ids with no rows get no key in the grouped map.
        Map<Long, List<DynamicObject>> dimensionMap = dimColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysystem.id")));
        // 'fpm_member'
        DynamicObjectCollection memberColl =  QueryServiceHelper.query("fpm_member",
                "id,bodysystem.id,dimtype",
                new QFilter[]{new QFilter("bodysystem.id", "in", bodySysIdList)});
        // dimtype is selected so member rows can later be split per dimension type.
        Map<Long, List<DynamicObject>> dimensionMemberMap = memberColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysystem.id")));
        // 'fpm_detailplanfields'
        DynamicObjectCollection detailFieldsColl =  QueryServiceHelper.query("fpm_detailplanfields",
                "id,bodysys.id",
                new QFilter[]{new QFilter("bodysys.id", "in", bodySysIdList)});
        // The linking field is named differently per entity (bodysystem, bodysys, bodysysmanage,
        // model), so each grouping key must match the field selected in its own query.
        Map<Long, List<DynamicObject>> detailFieldMap = detailFieldsColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));
        // 'fpm_dimensionmember'
        DynamicObjectCollection dimensionMapColl =  QueryServiceHelper.query("fpm_dimensionmember",
                "id,bodysysmanage.id",
                new QFilter[]{new QFilter("bodysysmanage.id", "in", bodySysIdList)});
        Map<Long, List<DynamicObject>> dimensionMappingMap = dimensionMapColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysysmanage.id")));
        // 关联报表
        // 'fpm_template'
        DynamicObjectCollection templateColl =  QueryServiceHelper.query("fpm_template",
                "id,model.id",
                new QFilter[]{new QFilter("model.id", "in", bodySysIdList)});
        // Templates link through model.id, which is compared against the same body-system ids.
        Map<Long, List<DynamicObject>> reportTemplateMap =
                templateColl.stream().collect(Collectors.groupingBy(i -> i.getLong("model.id")));
        DynamicObjectCollection reportPreparationColl =  QueryServiceHelper.query("fpm_reportpreparation",
                "id,bodysysmanage.id",
                new QFilter[]{new QFilter("bodysysmanage.id", "in", bodySysIdList)});
        Map<Long, List<DynamicObject>> preparationMap =
                reportPreparationColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysysmanage.id")));
        // 'fpm_matchrule'
        String selectFields = String.join(",","id","bodysys.id");
        DynamicObjectCollection matchRuleColl =  QueryServiceHelper.query("fpm_matchrule",
                selectFields,
                new QFilter[]{new QFilter("bodysys.id", "in", bodySysIdList)});
        Map<Long, List<DynamicObject>> execMatchRuleMap =
                matchRuleColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));
        // 'fpm_auxiliaryfields'
        DynamicObjectCollection auxiliaryFieldColl =  QueryServiceHelper.query("fpm_auxiliaryfields",
                "id,bodysys.id",
                new QFilter[]{new QFilter("bodysys.id", "in", bodySysIdList)});
        Map<Long, List<DynamicObject>> auxiliaryFieldMap =
                auxiliaryFieldColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));
        // 'fpm_inspection_config'
        DynamicObjectCollection inspectionConfigColl =  QueryServiceHelper.query("fpm_inspection_config",
                "id,bodysys.id",
                new QFilter[]{new QFilter("bodysys.id", "in", bodySysIdList)});
        Map<Long, List<DynamicObject>> inspectionConfigMap =
                inspectionConfigColl.stream().collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));

        // Results follow input order; a duplicated input id yields a second result with the same
        // content.
        for (Long modelId : bodySysIdList) {
            ReferenceResult referenceResult = new ReferenceResult();
            referenceResult.setSourceId(modelId);
            // LinkedHashMap keeps insertion order: templates, preparations, dimension mappings,
            // dimensions, members by type, detail fields, auxiliary fields, match rules,
            // inspection configs.
            Map<String, List<Object>> referenceObjIdMap = new LinkedHashMap<>(10);

            List<DynamicObject> templateDataList = reportTemplateMap.get(modelId);
            // get returns null for an id with no rows, so the emptiness check leaves that entity
            // out instead of mapping it to an empty list.
            if(EmptyUtil.isNoEmpty(templateDataList)) {
                referenceObjIdMap.put("fpm_template", templateDataList.stream()
                            .map(e -> e.get("id"))
                            .collect(Collectors.toList()));
            }
            List<DynamicObject> reportPreparationDataList = preparationMap.get(modelId);
            if(EmptyUtil.isNoEmpty(reportPreparationDataList)) {
                referenceObjIdMap.put("fpm_reportpreparation", reportPreparationDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }
            List<DynamicObject> dimensionMapDataList = dimensionMappingMap.get(modelId);
            if(EmptyUtil.isNoEmpty(dimensionMapDataList)) {
                referenceObjIdMap.put("fpm_dimensionmember", dimensionMapDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }
            List<DynamicObject> dimDataList = dimensionMap.get(modelId);
            if(EmptyUtil.isNoEmpty(dimDataList)) {
                referenceObjIdMap.put("fpm_dimension", dimDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }
            List<DynamicObject> dimMemberDataList = dimensionMemberMap.get(modelId);
            if (EmptyUtil.isNoEmpty(dimMemberDataList)) {
                // Members are grouped by dimtype, and each group is stored under the metadata name
                // DimsionEnums returns for that type, so one source can gain several member keys.
                Map<String, List<DynamicObject>> dimMemberTypeMap = dimMemberDataList.stream()
                        .collect(Collectors.groupingBy(i -> i.getString("dimtype")));
                for (Map.Entry<String, List<DynamicObject>> next : dimMemberTypeMap.entrySet()) {
                    String key = next.getKey();
                    List<DynamicObject> typeDataList = next.getValue();
                    referenceObjIdMap.put(DimsionEnums.getDimsionByNumber(key).getMetadata(), typeDataList.stream()
                            .map(e -> e.get("id"))
                            .collect(Collectors.toList()));
                }
            }

            List<DynamicObject> detailFieldDataList = detailFieldMap.get(modelId);
            if(EmptyUtil.isNoEmpty(detailFieldDataList)) {
                referenceObjIdMap.put("fpm_detailplanfields", detailFieldDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }
            List<DynamicObject> auxiliaryDataList = auxiliaryFieldMap.get(modelId);
            if(EmptyUtil.isNoEmpty(auxiliaryDataList)) {
                referenceObjIdMap.put("fpm_auxiliaryfields", auxiliaryDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }

            List<DynamicObject> matchRuleDataList = execMatchRuleMap.get(modelId);
            if(EmptyUtil.isNoEmpty(matchRuleDataList)) {
                referenceObjIdMap.put("fpm_matchrule", matchRuleDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }

            List<DynamicObject> inspectionConfigDataList = inspectionConfigMap.get(modelId);
            if(EmptyUtil.isNoEmpty(inspectionConfigDataList)) {
                referenceObjIdMap.put("fpm_inspection_config", inspectionConfigDataList.stream()
                        .map(e -> e.get("id"))
                        .collect(Collectors.toList()));
            }
            // 实体ID
            referenceResult.setReferenceObjIdMap(referenceObjIdMap);
            // Every input id gets a result, even one with no references, whose id map is then
            // empty.
            result.add(referenceResult);
        }
        return result;
    }
}

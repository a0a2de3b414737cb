/*
 * Upgrades plan templates and their backup copies to newer reference, metric and remark fields. It
 * resolves old code-based values into the preset metric members and auxiliary-field records of
 * each template's body system. The public updateData runs the private pass on the template entity
 * and then on the backup entity. Both passes share two caches keyed by body-system id, so preset
 * data loaded for the first entity is reused for the second. Each pass loads the templates, fills
 * the caches, converts every template, saves the changed ones and then throws one KDBizException
 * joining all collected problems.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * @Description 模板及备份模板的参考指标、度量值及备注列升级服务实现
 */
public class TemplateReferenceMetricUpgradeServiceImpl implements IUpgradeService {

    private final static Log LOGGER = LogFactory.getLog(TemplateReferenceMetricUpgradeServiceImpl.class);

    /**
     * Both caches are created here and shared by the two passes; the template pass runs first, so
     * the backup pass only queries body systems it has not seen.
     */
    @Override
    public void updateData() {
        LOGGER.info("开始升级模板，备份模板参考指标及度量值......");
        Map<Long, Map<String, DynamicObject>> systemMetricDyMap = new HashMap<>(32);
        Map<Long, DynamicObject> auxiliaryFieldDyMap = new HashMap<>(32);
        updateData("fpm_template", systemMetricDyMap, auxiliaryFieldDyMap);
        updateData("fpm_template_bak", systemMetricDyMap, auxiliaryFieldDyMap);
        LOGGER.info("模板，备份模板参考指标及度量值数据升级结束......");
    }

    /**
     * Loads every record of the given entity, converts each one, saves those marked changed and
     * reports errors. Templates with no body system, or with an unnamed one, are skipped with a
     * log line. Problems found per template go into needThrowErrorMsg instead of stopping the
     * loop, so one run reports every failing body system or metric. Missing preset data found by
     * the two fill methods throws at once, before anything is saved.
     */
    private void updateData(String entityName, Map<Long, Map<String, DynamicObject>> systemMetricDyMap, Map<Long, DynamicObject> auxiliaryFieldDyMap) {
        // This first load reads only ids; an empty result ends the pass without touching the
        // caches.
        DynamicObject loadLazy[] = TmcDataServiceHelper.load(entityName, "id", new QFilter[]{});
        if (EmptyUtil.isEmpty(loadLazy)) {
            LOGGER.info("没有需要更新的数据");
            return;
        }
        // Reloads the same ids with the full entity type, so entry collections and the model
        // reference are filled in.
        DynamicObject[] load =  TmcDataServiceHelper.load(Arrays.stream(loadLazy).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // Collects the distinct body systems referenced by the templates, keyed by primary key;
        // templates without a model are left out, and duplicates keep the first object.
        Map<Object, DynamicObject> bodySysMap = Arrays.stream(load)
                .map(dy -> dy.getDynamicObject("model"))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
        // The metric fill must run first because it replaces the contents of bodySysMap with full
        // body-system records that have a name, and the remark fill then works on that narrowed
        // set.
        fillSystemMetricDyMapIFNeed(bodySysMap, systemMetricDyMap);
        fillSystemAuxiliaryFieldDyMapIFNeed(bodySysMap, auxiliaryFieldDyMap);
        List<DynamicObject> saveObjList = new ArrayList<>(128);
        Map<String, String> needThrowErrorMsg = new HashMap<>(16);
        for (DynamicObject template : load) {
            DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("reporttypeentry");
            DynamicObject bodySys = template.getDynamicObject("model");
            if (EmptyUtil.isEmpty(bodySys) || EmptyUtil.isEmpty(bodySys.getString("name"))) {
                LOGGER.info("模板【{}】对应的体系不存在，为垃圾数据。。。", template.getString("number"));
                continue;
            }
            DynamicObjectCollection metricDc = template.getDynamicObjectCollection("metricentry");
            // Each update call sits on the left of ||, so all three conversions run on every
            // template even after needSave is already true.
            boolean needSave = updateMetricEntryIfNeed(template, systemMetricDyMap, metricDc, bodySys, needThrowErrorMsg);
            needSave = updateReferencePosIfNeed(template, systemMetricDyMap, dynamicObjectCollection, bodySys, needThrowErrorMsg) || needSave;
            needSave = updateRemarkIfNeed(template, auxiliaryFieldDyMap, dynamicObjectCollection, bodySys, needThrowErrorMsg) || needSave;
            if (needSave) {
                saveObjList.add(template);
            }
        }
        // Saving happens before the collected errors are checked, so templates that converted fine
        // are persisted even when other templates reported problems.
        try {
            if (EmptyUtil.isNoEmpty(saveObjList)) {
                TmcDataServiceHelper.save(saveObjList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // A failed save is added to the error map; when the exception has no message, its
            // stack frames are joined with commas as className:methodName:lineNumber entries.
            String message = e.getMessage();
            if (EmptyUtil.isEmpty(message)) {
                message = Arrays.stream(e.getStackTrace())
                        .map(s -> String.join(":", s.getClassName(), s.getMethodName(), String.valueOf(s.getLineNumber())))
                        .collect(Collectors.joining(","));
            }
            needThrowErrorMsg.put("", message);
        }
        // Values are joined with commas; because keys are body-system ids or template-name and
        // metric pairs, repeated problems under the same key appear only once.
        if (!CollectionUtils.isEmpty(needThrowErrorMsg)){
            throw new KDBizException(needThrowErrorMsg.values().stream().collect(Collectors.joining(",")));
        }
    }

    /**
     * Fills the multi-valued remarkfield with the body system's preset plan remark field. It acts
     * only when the template shows the note column and remarkfield is still empty, so rerunning
     * the upgrade leaves converted templates alone. A body system missing from the cache records
     * an error under its id plus _remarkfield, and this step does not mark the template for
     * saving.
     */
    private boolean updateRemarkIfNeed(DynamicObject template, Map<Long, DynamicObject> auxiliaryFieldDyMap, DynamicObjectCollection dynamicObjectCollection, DynamicObject bodySys, Map<String, String> needThrowErrorMsg) {
        boolean showRemark = template.getBoolean("isshownote");
        if (!showRemark) {
            LOGGER.info("模板【{}】不显示备注列，不需要升级备注列数据。。。", template.getString("name"));
            return false;
        }
        DynamicObjectCollection remarkFieldDc = template.getDynamicObjectCollection("remarkfield");
        if (EmptyUtil.isNoEmpty(remarkFieldDc)){
            LOGGER.info("新的备注列字段有值，数据已升级或是新数据，不需要升级。。。");
            return false;
        }
        Object pkValue = bodySys.getPkValue();
        if (!auxiliaryFieldDyMap.containsKey(pkValue)) {
            String bodySysName = bodySys.getString("name");
            LOGGER.info("体系【{}】没有预置辅助列字段中的备注数据", bodySysName);
            needThrowErrorMsg.put(String.join("_", String.valueOf(pkValue), "remarkfield"), String.format(ResManager.loadKDString("体系【%1$s】没有预置辅助列字段中的备注数据", "TemplateReferenceMetricUpgradeServiceImpl_0", "tmc-fpm-business", new Object[0]), bodySysName));
            return false;
        }
        DynamicObject remarkFields = auxiliaryFieldDyMap.get(pkValue);
        // Wraps the single cached auxiliary-field record into the collection type that the
        // multi-valued property needs.
        DynamicObjectCollection remarkFieldsDc = TmcDataServiceHelper.generateMultiPropValue(template, template.getDynamicObjectType(), "remarkfield", new DynamicObject[]{remarkFields});
        template.set("remarkfield", remarkFieldsDc);
        return true;
    }

    /**
     * Converts each report-type entry's old comma-separated reference-position string into the
     * multi-valued newreferencepos of preset metric members. Entries are skipped when they have no
     * reference organisation, already have newreferencepos, or have an empty old string. Returns
     * true only if at least one entry was converted.
     */
    private boolean updateReferencePosIfNeed(DynamicObject template, Map<Long, Map<String, DynamicObject>> systemMetricDyMap, DynamicObjectCollection dynamicObjectCollection, DynamicObject bodySys, Map<String, String> needThrowErrorMsg) {
        boolean needSave = false;
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return false;
        }
        Object bodySysId = bodySys.getPkValue();
        Map<String, DynamicObject> metricMap = systemMetricDyMap.get(bodySysId);
        if (CollectionUtils.isEmpty(metricMap)) {
            LOGGER.info("体系【{}】下没有预置的度量指标", bodySys.getString("name"));
            String bodySysName = bodySys.getString("name");
            // Keyed by body-system id, the same key updateMetricEntryIfNeed uses, so only one
            // message per body system is kept.
            needThrowErrorMsg.put(String.valueOf(bodySysId), String.format(ResManager.loadKDString("体系【%1$s】没有预置好度量指标维度的数据", "TemplateReferenceMetricUpgradeServiceImpl_1", "tmc-fpm-business", new Object[0]), bodySysName));
            return false;
        }
        for (DynamicObject entry : dynamicObjectCollection) {
            // Every entry gets rollcontaindetail set before the skip checks, but this alone does
            // not set needSave; it is persisted only when some conversion in the template asks for
            // a save.
            entry.set("rollcontaindetail", Boolean.TRUE);
            DynamicObject dynamicObject = entry.getDynamicObject("e_refrenceorg");
            if (EmptyUtil.isEmpty(dynamicObject)) {
                LOGGER.info("模板【{}】参考编报类型为空，不需要进行数据升级", template.getString("name"));
                continue;
            }
            DynamicObjectCollection referencePosDc = entry.getDynamicObjectCollection("newreferencepos");
            if (!EmptyUtil.isEmpty(referencePosDc)) {
                LOGGER.info("模板【{}】新的参考指标不为空，不需要进行数据升级", template.getString("name"));
                continue;
            }
            String referencePos = entry.getString("refrencepos");
            if (EmptyUtil.isEmpty(referencePos)) {
                LOGGER.info("模板【{}】旧的参考指标为空，为错误数据，不需要进行数据升级", template.getString("name"));
                continue;
            }
            // Each piece of the old string is mapped through TemplateReferencePosType to its
            // TemplateMetricType, so a string with two pieces yields two metric types. Codes
            // missing from the body system's preset map are collected. Any miss records an error
            // and stops work on the remaining entries of this template.
            String[] split = referencePos.split(",");
            Set<String> metricNumbers = Arrays.stream(split)
                    .map(TemplateReferencePosType::getByNumber)
                    .map(TemplateReferencePosType::getByTemplateReferencePosType)
                    .map(TemplateMetricType::getCode)
                    .filter(key -> !metricMap.containsKey(key))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(metricNumbers)) {
                LOGGER.info("体系【{}】下没有预置的度量指标【{}】", bodySys.getString("name"), metricNumbers);
                String bodySysName = bodySys.getString("name");
                needThrowErrorMsg.put(String.valueOf(bodySysId), String.format(ResManager.loadKDString("体系【%1$s】下没有预置的度量指标【%2$s】", "TemplateReferenceMetricUpgradeServiceImpl_2", "tmc-fpm-business", new Object[0]), bodySysName, metricNumbers));
                return false;
            }
            // Collecting into a Set before building the array drops duplicates, so two pieces that
            // resolve to the same member add it to newreferencepos only once.
            DynamicObject[] objects = Arrays.stream(split)
                    .map(TemplateReferencePosType::getByNumber)
                    .map(TemplateReferencePosType::getByTemplateReferencePosType)
                    .map(TemplateMetricType::getNumber)
                    .map(metricMap::get)
                    .collect(Collectors.toSet())
                    .toArray(new DynamicObject[0]);
            DynamicObjectCollection newReferencePosDc = TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "newreferencepos", objects);
            entry.set("newreferencepos", newReferencePosDc);
            needSave = true;
        }
        return needSave;
    }

    /**
     * Sets newmetrictype on each metric entry to the body system's preset member that matches the
     * old metrictype code. An empty entry collection first gets one new row whose old type is the
     * PLANAMT code, so the loop below converts that row too. Entries are skipped when already
     * converted, when they have no old code, or when the code is not a TemplateMetricType. A code
     * missing from the preset map records an error keyed by template name and code, and the method
     * returns false at once.
     */
    private boolean updateMetricEntryIfNeed(DynamicObject template, Map<Long, Map<String, DynamicObject>> systemMetricDyMap, DynamicObjectCollection metricDc, DynamicObject bodySys, Map<String, String> needThrowErrorMsg) {
        if (EmptyUtil.isEmpty(metricDc)) {
            LOGGER.info("模板：{}度量值分录为空。。。", template.getString("number"));
            DynamicObject object = metricDc.addNew();
            object.set("metrictype", TemplateMetricType.PLANAMT.getCode());
        }
        boolean needSave = false;
        Object pkValue = bodySys.getPkValue();
        if (!systemMetricDyMap.containsKey(pkValue)) {
            LOGGER.info("体系：{}未配置预置指标维度", bodySys.getString("name"));
            String bodySysName = bodySys.getString("name");
            needThrowErrorMsg.put(String.valueOf(pkValue), String.format(ResManager.loadKDString("体系【%1$s】没有预置好度量指标维度的数据", "TemplateReferenceMetricUpgradeServiceImpl_3", "tmc-fpm-business", new Object[0]), bodySysName));
            return false;
        }
        Map<String, DynamicObject> metricMap = systemMetricDyMap.get(pkValue);
        for (DynamicObject entry : metricDc) {
            DynamicObject metricDy = entry.getDynamicObject("newmetrictype");
            if (EmptyUtil.isNoEmpty(metricDy)) {
                LOGGER.info("模板：{}度量指标分录：{}中的度量指标属性有值，不需要进行数据升级。。。", template.getString("number"), entry.getPkValue());
                continue;
            }
            String metricType = entry.getString("metrictype");
            if (EmptyUtil.isEmpty(metricType)) {
                LOGGER.info("模板：{}度量指标分录:{}中的旧的度量指标为空", template.getString("number"), entry.getPkValue());
                continue;
            }
            // The old code is checked against TemplateMetricType before the lookup; the preset map
            // is keyed by each member's metricpresettype string.
            TemplateMetricType templateMetricType = ITypeEnum.getByNumber(metricType, TemplateMetricType.class);
            if (EmptyUtil.isEmpty(templateMetricType)) {
                LOGGER.info("模板：{}度量指标分录:{}中的旧的度量指标{}有误", template.getString("number"), entry.getPkValue(), metricType);
                continue;
            }
            if (!metricMap.containsKey(metricType)) {
                LOGGER.info("模板：{}度量指标分录:{}中的旧的度量指标{}在度量指标维度中不存在预置数据", template.getString("number"), entry.getPkValue(), metricType);
                String key = template.getString("name") + "_" + metricType;
                needThrowErrorMsg.put(key, String.format(ResManager.loadKDString("模板：【%1$s】度量指标分录：【%2$s】中的旧的度量指标【%3$s】在度量指标维度中不存在预置数据", "TemplateReferenceMetricUpgradeServiceImpl_4", "tmc-fpm-business", new Object[0]), template.getString("name"), entry.getPkValue(), metricType));
                return false;
            }
            DynamicObject metricMemberDy = metricMap.get(metricType);
            entry.set("newmetrictype", metricMemberDy);
            needSave = true;
        }
        return needSave;
    }

    /**
     * For body systems not yet cached, loads the preset metric members of every TemplateMetricType
     * except CUSTOM. It stores them in systemMetricDyMap as body-system id mapped to
     * (metricpresettype mapped to member).
     */
    private static void fillSystemMetricDyMapIFNeed(Map<Object, DynamicObject> bodySysMap, Map<Long, Map<String, DynamicObject>> systemMetricDyMap) {
        DynamicObject[]  bodySysArr = TmcDataServiceHelper.load(bodySysMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        // When no body-system records are found, both bodySysMap and the cache stay unchanged.
        if (EmptyUtil.isEmpty(bodySysArr)) {
            return;
        }
        // This changes the caller's map: bodySysMap is replaced by the freshly loaded records that
        // have a non-empty name, so unnamed body systems are dropped before querying and before
        // the remark fill runs.
        bodySysMap.clear();
        bodySysMap.putAll(Arrays.stream(bodySysArr)
                .filter(dy -> EmptyUtil.isNotEmpty(dy.getString("name")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a)));
        Set<String> metricCodeSet = Arrays.stream(TemplateMetricType.values()).filter(tm -> tm != TemplateMetricType.CUSTOM)
                                .map(TemplateMetricType::getCode).collect(Collectors.toSet());
        // Only ids not yet in the cache are queried, so body systems seen in the template pass
        // cost no query in the backup pass; if all of them are cached, the method ends here.
        Set<Object> filterBodySysIds = bodySysMap.keySet().stream()
                .filter(sysId -> !systemMetricDyMap.containsKey(sysId)).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(filterBodySysIds)) {
            return;
        }

        // Queries preset metric-dimension members of those body systems whose preset type is one
        // of the collected codes; it reads only ids, and the next statement reloads full objects.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{
                new QFilter("metricpresettype", QCP.in, metricCodeSet)
                        .and("dimtype", QCP.equals, DimensionType.METRIC.getNumber())
                        .and("bodysystem", QCP.in, filterBodySysIds)
                        .and("preset", QCP.equals, Boolean.TRUE)
        });
        load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
        // Groups members by body-system id and then by metricpresettype; this toMap has no merge
        // function, so two preset members with the same type in one body system throw
        // IllegalStateException.
        Map<Long, Map<String, DynamicObject>> mapMap = Arrays.stream(load).collect(
                Collectors.groupingBy(dy -> (Long) dy.getDynamicObject("bodysystem").getPkValue(),
                Collectors.mapping(Function.identity(), Collectors.toMap(dy -> dy.getString("metricpresettype"), Function.identity()))));
        // A queried body system with no preset member at all aborts the whole upgrade, with its
        // name in the message; one with only some of the types passes here and is reported later,
        // per template.
        Set<Object> notExistsMetricSystemIds = new HashSet<>(filterBodySysIds);
        notExistsMetricSystemIds.removeAll(mapMap.keySet());
        if (EmptyUtil.isNoEmpty(notExistsMetricSystemIds)) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系【%1$s】没有预置好度量指标维度的数据", "TemplateReferenceMetricUpgradeServiceImpl_5", "tmc-fpm-business", new Object[0]), bodySysMap.entrySet().stream()
                    .filter(entry -> notExistsMetricSystemIds.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","))));
        }
        systemMetricDyMap.putAll(mapMap);
    }

    /**
     * Same pattern for the remark column: for each uncached body system in the narrowed
     * bodySysMap, loads the preset auxiliary field of REMARK type and PLAN use type and caches it
     * by body-system id.
     */
    private void fillSystemAuxiliaryFieldDyMapIFNeed(Map<Object, DynamicObject> bodySysMap, Map<Long, DynamicObject> auxiliaryFieldDyMap) {
        Set<Object> filterBodySysIds = bodySysMap.keySet().stream().filter(sysId -> !auxiliaryFieldDyMap.containsKey(sysId)).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(filterBodySysIds)) {
            return;
        }
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_auxiliaryfields", "id", new QFilter[]{
                new QFilter("bodysys", QCP.in, filterBodySysIds)
                        .and("ispreset", QCP.equals, Boolean.TRUE)
                        .and("type", QCP.equals, AuxiliaryFieldType.REMARK.getNumber())
                        .and("usetype", QCP.equals, AuxiliaryFieldsUseType.PLAN.getNumber())
        });
        load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
        // Keyed by the id of the bodysys reference; a second matching field for the same body
        // system makes toMap throw IllegalStateException.
        Map<Long, DynamicObject> mapMap = Arrays.stream(load)
                .collect(Collectors.toMap(dy -> (Long) dy.getDynamicObject("bodysys").getPkValue(), Function.identity()));
        Set<Object> notExistsMetricSystemIds = new HashSet<>(filterBodySysIds);
        notExistsMetricSystemIds.removeAll(mapMap.keySet());
        // A queried body system without such a field throws KDBizException listing the names,
        // before any template is saved.
        if (EmptyUtil.isNoEmpty(notExistsMetricSystemIds)) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系【%1$s】没有预置好辅助列字段定义中的【备注】的数据", "TemplateReferenceMetricUpgradeServiceImpl_6", "tmc-fpm-business", new Object[0]), bodySysMap.entrySet().stream()
                    .filter(entry -> notExistsMetricSystemIds.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","))));
        }
        // The cache is extended only after every queried body system has passed the check.
        auxiliaryFieldDyMap.putAll(mapMap);
    }
}

/*
 * Reads and writes execution-control data through the platform's ORM helpers: bill match rules,
 * plan execution records, control strategies, control times and execution-time business rules.
 * Match rules are loaded as entity objects. The dimension member mapping ids in their entries are
 * resolved through the dimension repository, and both are then handed to the rule converter. Most
 * execution-record lookups run in two steps: an id query filtered on bill id, bill type, system
 * and deleteflag "0", then a full load by those ids and a conversion to domain records. Deleting
 * only sets deleteflag to "1", and every write runs inside a transaction that is marked for
 * rollback before the error is rethrown.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.mvc.converter.BillMatchRuleConverter;
import kd.tmc.fpm.business.mvc.converter.ControlExecTimeConverter;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;

public class ControlRepository implements IControlRepository{

    /**
     * Used only by converterMatchRule, to turn mapping ids found in rule entries into
     * DimMemberMapping objects.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();

    /**
     * Shared by savePlanExecuteRecord, which logs save failures, and the single-strategy lookup,
     * which logs its inputs.
     */
    private static Log logger = LogFactory.getLog(ControlRepository.class);

    @Override
    public BillMatchRule loadBillMatchRule(long id) {

        return null;
    }

    @Override
    public List<BillMatchRule> loadControlMatchRule(String entityType) {
        // Collects the enabled rules whose fetch purpose is execute control for the given bill
        // type. Every matching id is wanted here, whereas loadPlanMatchRule passes 1 to take just
        // one.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_matchrule",
                new QFilter[]{new QFilter("businessbill", "=", entityType),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode()),
                new QFilter("enable", "=", "1")
        }, null, -1);
        // No matching rule gives null rather than an empty list, so callers must check for null.
        if (EmptyUtil.isEmpty(ids)) {
            return null;
        }
        DynamicObject[] matchRules = TmcDataServiceHelper.load(ids.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        return converterMatchRule(matchRules);

    }

    /**
     * 查询计划编报匹配规则
     * @param systemId 业务系统
     */
    @Override
    public BillMatchRule loadPlanMatchRule(String entityType, Long systemId) {
        // Also filters on the business system and the plan-report purpose. The trailing 1 asks for
        // a single id, so if several enabled rules match, only the first returned is used.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_matchrule",
                new QFilter[]{new QFilter("businessbill", "=", entityType), new QFilter("bodysys", "=", systemId),
                        new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                        new QFilter("enable", "=", "1")
                }, null, 1);
        if (EmptyUtil.isEmpty(ids)) {
            return null;
        }
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(ids.get(0), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        // Wraps the single object in an array so the batch converter, with its mapping resolution,
        // can be reused; the one converted rule is then returned.
        List<BillMatchRule> billMatchRules = converterMatchRule(Collections.singletonList(dbData).toArray(new DynamicObject[0]));
        return billMatchRules.get(0);
    }

    @Override
    public List<BillMatchRule> loadBillMatchRule(List<Long> idList) {
        // Does no emptiness check, so the result depends on what the load returns for the given
        // ids.
        DynamicObject[] matchRules = TmcDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        return converterMatchRule(matchRules);
    }

    /**
     * Works in two passes: it first gathers mapping ids from every entry of every rule, then makes
     * a single repository call for all of them instead of one per rule.
     */
    private List<BillMatchRule> converterMatchRule(DynamicObject[] matchRules) {
        List<Long> memberIds = new ArrayList<>(10);
        for (DynamicObject matchRule : matchRules) {
            DynamicObjectCollection matchRuleMappingEntrys = matchRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject matchRuleMappingEntry : matchRuleMappingEntrys) {
                Long memberId = matchRuleMappingEntry.getLong(String.join(".","entry_dimensionmembermap","id"));
                // Entries without a mapping carry null or 0 and are skipped, so they add no lookup
                // id.
                if (memberId != null && Long.compare(memberId,0L) != 0) {
                    memberIds.add(memberId);
                }
            }
        }
        List<DimMemberMapping> memberMappings = dimRepo.loadDimMemberMapping(memberIds);
        //维度成员映射按映射id分组
        Map<Long, List<DimMemberMapping>> memberMappingInfoMaps = memberMappings.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getId()));
        List<BillMatchRule> billMatchRules = BillMatchRuleConverter.batchConvertToBillMatchRule(matchRules, memberMappingInfoMaps);
        return billMatchRules;
    }

    @Override
    public PlanExecuteRecord loadPlanExecuteRecord(Long id) {
        // Loads by primary key without checking deleteflag, so a record soft-deleted by
        // deletePlanExecuteRecord is still returned here.
        DynamicObject executeRecordDO = TmcDataServiceHelper.loadSingle(id, "fpm_executeplan");
        PlanExecuteRecord planExecuteRecord = PlanExecuteRecordConverter.converterToExecuteRecord(executeRecordDO);
        return planExecuteRecord;
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(Collection<Long> ids) {
        DynamicObject[] load = TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fpm_executeplan"));
        // An empty load result becomes an empty list, not null.
        if(EmptyUtil.isEmpty(load)){
            return Collections.emptyList();
        }
        return Arrays.stream(load).map(PlanExecuteRecordConverter::converterToExecuteRecord).collect(Collectors.toList());
    }

    @Override
    public Set<Long> loadControlTraceIdsByRecordIds(List<Long> recordIds){
        String selectFields = String.join("id", "controltraceid");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_executeplan", selectFields,
                new QFilter[]{new QFilter("id", "in", recordIds)});
        // Reads controltraceid from each row and collects into a set, so records sharing a trace
        // id yield that id once.
        return dynamicObjectCollection.stream().map(dy -> dy.getLong("controltraceid")).collect(Collectors.toSet());
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> entityIds, String entityType) {
       // Passing a null version means no version filter, so records of all versions are returned.
       return  loadPlanExecuteRecord(entityIds,entityType,null);
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> entityIds, String entityType, String version) {
        StopWatchWithSummary.createUnstarted();
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Only rows with deleteflag "0" qualify, which hides records soft-deleted by
        // deletePlanExecuteRecord.
        qFilterList.add(new QFilter("bizbillid", "in",entityIds));
        qFilterList.add(new QFilter("billbizetype", "=",entityType));
        qFilterList.add(new QFilter("deleteflag", "=","0"));
        // The version condition is added only when a version is given.
        if (version!=null){
            qFilterList.add(new QFilter("version", "=",version));
        }
        // The query fetches only ids; the full load that follows supplies the complete entity
        // objects the converter needs.
        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(idColl)){
            // No match returns null here, unlike the Collection-based system variant, which
            // returns an empty list.
            return null;
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        List<PlanExecuteRecord> planExecuteRecords = PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
        return planExecuteRecords;
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> entityIds, String entityType,Set<Long> systemIdS) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("bizbillid", "in",entityIds));
        qFilterList.add(new QFilter("billbizetype", "=",entityType));
        qFilterList.add(new QFilter("deleteflag", "=","0"));
        // Restricts to records whose business system id is in the given set, on top of the bill
        // and deleteflag filters.
        qFilterList.add(new QFilter("bodysys.id", "in",systemIdS));
        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(idColl)){
            // Returns null when nothing matches, so callers must check for null.
            return null;
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(Collection<Long> entityIds, Collection<String> entityTypes,Set<Long> systemIdS) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("bizbillid", "in",entityIds));
        qFilterList.add(new QFilter("billbizetype", "in",entityTypes));
        qFilterList.add(new QFilter("deleteflag", "=","0"));
        qFilterList.add(new QFilter("bodysys.id", "in",systemIdS));
        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(idColl)){
            // This variant returns an empty list on no match, so callers need no null check.
            return Collections.emptyList();
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public Long loadControlTraceIdByBillInfo(Collection<Long> entityIds, Collection<String> entityTypes) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("bizbillid", "in",entityIds));
        qFilterList.add(new QFilter("billbizetype", "in",entityTypes));
        String selectFields = String.join(",", "id", "controltraceid");
        // queryOne yields a single row even if several records match the bills, and deleteflag is
        // not filtered, so a soft-deleted record can supply the trace id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_executeplan", selectFields, qFilterList.toArray(new QFilter[0]));
        if (EmptyUtil.isEmpty(dynamicObject)){
            // No matching record gives 0 rather than null.
            return 0L;
        }
        return dynamicObject.getLong("controltraceid");
    }

    @Override
    public int[] deletePlanExecuteRecord(List<Long> ids) {
        // Deletion is soft: each loaded record gets deleteflag "1", which the id-query lookups
        // exclude from then on.
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        for (DynamicObject dynamicObject : executeRecordDOArr) {
            dynamicObject.set("deleteflag", "1");
        }
        // requiresNew runs the save in its own transaction, so it commits or rolls back
        // independently of any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(executeRecordDOArr);
            } catch (Exception e) {
                h.markRollback();
                // The original exception is replaced by a KDBizException that carries only its
                // message.
                throw new KDBizException(e.getMessage());
            }
        }
        return new int[0];
    }

    @Override
    public List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords) {
        StopWatchWithSummary.createUnstarted();
        List<DynamicObject> dynamicObjectList = PlanExecuteRecordConverter.converterToDO(planExecuteRecords);
        List<Long> idList = null;
        // required joins the caller's transaction if there is one, so the saved records commit or
        // roll back together with the caller's work.
        try (TXHandle h = TX.required()) {
            try {
                Object[] save = SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                // Each saved object is read back as a DynamicObject so the generated ids can be
                // returned in the order the save result lists them.
                idList = Arrays.stream(save).map(item -> ((DynamicObject) item).getLong("id")).collect(Collectors.toList());
            } catch (Exception e) {
                h.markRollback();
                logger.error("保存执行记录异常",e);
                // Unlike the delete path, the original exception is logged and rethrown unchanged.
                throw e;
            }
        }
        return idList;
    }

    @Override
    public List<ControlStrategy> loadStrategy(Long systemId, boolean filterDisabled) {
        // Delegates to the set version with a one-element set.
        return loadStrategy(Collections.singleton(systemId), filterDisabled);
    }

    @Override
    public List<ControlStrategy> loadStrategy(Set<Long> systemIds, boolean filterDisabled) {
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        // With filterDisabled true, only enabled strategies (enable "1") are loaded; otherwise
        // disabled ones are included too.
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(ControlStrategy.class, Arrays.asList(dynamicObjects), true);
    }

    @Override
    public ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean filterDisabled) {
        logger.info("体系id：{}，编报类型id：{}，编报主体id：{}", systemId, reportTypeId, reportOrgId);
        // Loads all strategies of the system, then chooses in memory by report type and report
        // org.
        List<ControlStrategy> controlStrategies = loadStrategy(systemId, filterDisabled);
        if (CollectionUtils.isEmpty(controlStrategies)) {
            return null;
        }
        // The fallback is the first strategy that names no applicable orgs and lists the requested
        // report type.
        ControlStrategy defaultControlStrategy = controlStrategies.stream()
                .filter(controlStrategy -> CollectionUtils.isEmpty(controlStrategy.getApplyReportOrgs()))
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getReportType()))
                .filter(controlStrategy -> controlStrategy.getReportType().stream().map(ReportType::getId).collect(Collectors.toSet()).contains(reportTypeId))
                .findFirst()
                .orElse(null);

        // A strategy listing both the report type and the org wins over the fallback. Example:
        // strategy A has type 5 and no orgs, strategy B has type 5 and org 9. Type 5 with org 9
        // gives B, type 5 with org 7 gives A, and type 6 gives null. When several qualify, the
        // first in load order is taken.
        ControlStrategy controlStrategy = controlStrategies.stream()
                .filter(e -> Objects.nonNull(e.getReportType()))
                .filter(e -> e.getReportType()
                        .stream()
                        .map(ReportType::getId)
                        .collect(Collectors.toSet()).contains(reportTypeId)
                )
                .filter(e -> Objects.nonNull(e.getApplyReportOrgs()))
                .filter(e -> e.getApplyReportOrgs().stream().map(ApplyReportOrg::getReportOrgId).collect(Collectors.toSet()).contains(reportOrgId))
                .findFirst()
                .orElse(defaultControlStrategy);

        return controlStrategy;
    }

    @Override
    public List<ControlTime> loadControlTime(Long systemId, boolean filterDisabled) {
        // Delegates to loadControlTimes with a one-element list.
        return loadControlTimes(Collections.singletonList(systemId), filterDisabled);
    }

    @Override
    public List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean filterDisabled) {
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        // With filterDisabled true, only enabled control-time records are loaded.
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(ControlTime.class, Arrays.asList(dynamicObjects),true);
    }

    @Override
    public List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> ids) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Finds live records whose relaterecordid points at one of the given record ids, i.e. the
        // records linked to them.
        qFilterList.add(new QFilter("relaterecordid", "in",ids));
        qFilterList.add(new QFilter("deleteflag", "=","0"));
        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        // No linked record gives an empty list.
        if (CollectionUtils.isEmpty(idColl)){
            return Collections.emptyList();
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> ids) {
        // load recordObj
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(ids.toArray(),MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        // Covers both a null and an empty load result with an empty list. Like the single-id load,
        // it does not filter deleteflag.
        if(Objects.isNull(executeRecordDOArr) || executeRecordDOArr.length==0){
            return Collections.emptyList();
        }
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<Long> writeControlExecTimeService(List<ControlExecTimeRule> controlExecTimeRules) {
        // Converts the rules into objects of the bos_opbizruleset entity, which are saved through
        // the platform's "save" operation rather than a direct save.
        List<DynamicObject> bizRuleDyLst = ControlExecTimeConverter.converterToDO(controlExecTimeRules);
        List<Long> idList = null;
        // Runs in its own new transaction, independent of the caller's.
        try (TXHandle h = TX.requiresNew()) {
            try {
                OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "bos_opbizruleset", bizRuleDyLst.toArray(new DynamicObject[0]), OperateOption.create());
                // Only ids of objects the operation saved successfully are returned; each is cast
                // to Long, so the primary keys must be Long values.
                List<Object> successPkIds = saveResult.getSuccessPkIds();
                idList = successPkIds.stream().map(item -> (Long)item).collect(Collectors.toList());

            } catch (Exception e) {
                h.markRollback();
                // Any failure marks the new transaction for rollback and surfaces as a
                // KDBizException with the original message only.
                throw new KDBizException(e.getMessage());
            }
        }
        return idList;
    }

}

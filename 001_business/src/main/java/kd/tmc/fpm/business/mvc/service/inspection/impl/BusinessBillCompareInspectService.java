/*
 * Checks business bills against the pre-occupy and actual-occupy rules of an inspection plan.
 * Rules are grouped by bill match rule into control configs, each holding one item per operation
 * that has a condition. For every config, the bills matching the rule are fetched in batches and
 * expanded into bill business info. For each item, that info is passed through a chain of
 * post-processors that filter it and fill in context, then handed to the strategy chosen for the
 * item. When a control-trace strategy is present, positive operations also get a trace detail.
 * Errors mark the details, and then the whole log, as EXCEPTION with a pending repair.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.constants.InspectQueryParamKeyConstant;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataInspectStrategyFactory;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.BillControlTraceFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamBillNullPropFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamInfoDateFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamInfoFillPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DateInspectParamReportOrgFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.InspectParamConditionPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.PlanExecuteRecordInfoFillPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.BusinessBillInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;

/**
 * 业务单据合规核查
 * 按核查方案的预占/实占规则，对核查日期范围内满足条件的业务单据检查其执行记录是否正确，
 * 开启管控过程核查时，再由控制跟踪核查策略检查单据上下游的执行记录
 */
public class BusinessBillCompareInspectService extends AbstractDataInspectService<BillInspectionLog> {

    /**
     * 控制跟踪核查策略，未开启管控过程核查时为空
     */
    private final IDataInspectStrategy controlTraceInspectStrategy;

    /**
     * controlTraceInspectStrategy may be null; every use of it below is guarded by a null check on
     * it or on the trace detail.
     */
    public BusinessBillCompareInspectService(InspectContext inspectContext, IDataInspectStrategy controlTraceInspectStrategy) {
        super(inspectContext);
        this.controlTraceInspectStrategy = controlTraceInspectStrategy;
    }

    @Override
    protected void doDataInspect(BillInspectionLog billInspectionLog) {
        // Pre-occupy and actual-occupy rules that share a match rule are merged into a single
        // config, in first-seen order.
        List<InspectControlConfig> inspectControlConfigList = getInspectControlConfigList(inspectContext.getInspectionConfig());
        // Computed once and shared by every detail that this run creates.
        String inspectRange = getInspectRange();
        for (InspectControlConfig inspectControlConfig : inspectControlConfigList) {
            BillMatchRule matchRule = inspectContext.getMatchRule(inspectControlConfig.getMatchRuleId());
            // 规则未加载（已禁用或已删除）时不核查
            if (Objects.isNull(matchRule) || EmptyUtil.isEmpty(inspectControlConfig.getInspectControlConfigItems())) {
                continue;
            }
            // 核查项 -> 核查明细，保持核查项顺序
            Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> detailMap = new LinkedHashMap<>(8);
            Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> traceDetailMap = new LinkedHashMap<>(8);
            for (InspectControlConfig.InspectControlConfigItem item : inspectControlConfig.getInspectControlConfigItems()) {
                // The target type is looked up by the operation type's number, so both enums must
                // share the same numbers.
                InspectionTargetType targetType = ITypeEnum.getByNumber(item.getPlanExecuteOpType().getNumber(), InspectionTargetType.class);
                // A detail is created for every item before any bill is read, so an item with no
                // matching bills still appears in the log.
                detailMap.put(item, createDetail(matchRule, targetType, inspectRange));
                // Trace details are created only for positive operations, and only when a trace
                // strategy was supplied.
                if (Objects.nonNull(controlTraceInspectStrategy) && item.getPlanExecuteOpType().isPositiveOp()) {
                    traceDetailMap.put(item, createDetail(matchRule, InspectionTargetType.INSPECT_BUSINESS_TRACE, inspectRange));
                }
            }
            inspectMatchRule(matchRule, inspectControlConfig, detailMap, traceDetailMap);
            // For each rule, the item details are added first, followed by that rule's trace
            // details.
            billInspectionLog.addBillInspectionDetailList(new ArrayList<>(detailMap.values()));
            billInspectionLog.addBillInspectionDetailList(new ArrayList<>(traceDetailMap.values()));
        }
        // The log result is set only when an error exists; otherwise it keeps whatever result it
        // already had.
        boolean hasError = billInspectionLog.getBillInspectionDetailList().stream().anyMatch(BillInspectionDetail::hasError);
        if (hasError) {
            billInspectionLog.setExecResult(InspectionExecResult.EXCEPTION);
            billInspectionLog.setInspectionRepairResult(InspectionRepairResult.PENDING);
        }
    }

    /**
     * 分批查询规则对应业务单据，逐个核查项核查
     */
    private void inspectMatchRule(BillMatchRule matchRule, InspectControlConfig inspectControlConfig,
                                  Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> detailMap,
                                  Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> traceDetailMap) {
        String entityType = matchRule.getEntityType();
        // The bill metadata is resolved once per rule and reused to load every batch.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
        IInspectDataQueryService<Long> queryService = new BusinessBillInspectDataQueryService();
        InspectQueryParam queryParam = new InspectQueryParam()
                .addParam(InspectQueryParamKeyConstant.BUSINESS_BILL_COMPARE_INSPECT_ENTITY_TYPE, entityType)
                .addParam(InspectQueryParamKeyConstant.BUSINESS_BILL_COMPARE_INSPECT_MATCH_RULE, matchRule);
        // The finally block resets the shared execute-record info even if a batch throws, so later
        // rules start clean.
        try (BatchDataSet<Long> batchDataSet = queryService.query(inspectContext, queryParam)) {
            while (batchDataSet.hasNext()) {
                List<Long> billIdList = batchDataSet.getBatchData();
                if (EmptyUtil.isEmpty(billIdList)) {
                    continue;
                }
                // Bills are loaded in full because the condition post-processor reads bill fields
                // through billMap.
                DynamicObject[] bills = TmcDataServiceHelper.load(billIdList.toArray(), mainEntityType);
                if (bills.length == 0) {
                    continue;
                }
                // Keyed by primary key, keeping the first bill if an id repeats, so toMap never
                // fails on duplicates.
                Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                        .collect(Collectors.toMap(bill -> (Long) bill.getPkValue(), Function.identity(), (a, b) -> a));
                // 按规则和分录展开的业务单据信息
                List<BillBizInfo> billBizInfoList = GenerateControlExecLogParamHelper.generateInspectParamList(matchRule, bills).stream()
                        .map(ControlExcuteServiceLogParamDTO::getBillBizInfo)
                        .collect(Collectors.toList());
                // A batch that produces no business info is skipped before any item is checked.
                if (EmptyUtil.isEmpty(billBizInfoList)) {
                    continue;
                }
                // Each item gets its own copy of the list, because the post-processors filter the
                // inspect parameter in place.
                for (InspectControlConfig.InspectControlConfigItem item : inspectControlConfig.getInspectControlConfigItems()) {
                    inspectItem(new InspectParam(new ArrayList<>(billBizInfoList), item), billMap,
                            detailMap.get(item), traceDetailMap.get(item));
                }
            }
        } finally {
            inspectContext.getBusinessBillExecuteRecordInfo().reset();
        }
    }

    /**
     * 核查一个核查项：过滤业务单据、预置上下游与执行记录信息后执行对应的核查策略
     */
    private void inspectItem(InspectParam inspectParam, Map<Long, DynamicObject> billMap,
                             BillInspectionDetail detail, BillInspectionDetail traceDetail) {
        // 每个核查项重新构建单据的上下游及执行记录信息
        inspectContext.getBusinessBillExecuteRecordInfo().reset();
        // The processors run in list order and each narrows or enriches the same inspect
        // parameter.
        for (IDataInspectParamPostProcessor postProcessor : getPostProcessors(billMap)) {
            // Once every bill has been filtered out, the remaining processors and both strategies
            // are skipped, and the details stay untouched.
            if (inspectParam.isEmpty()) {
                return;
            }
            postProcessor.postProcess(inspectContext, inspectParam);
        }
        // The last processor may also empty the parameter, so the check is repeated before any
        // strategy runs.
        if (inspectParam.isEmpty()) {
            return;
        }
        // The strategy is chosen per item, from its operation type and the context.
        IDataInspectStrategy dataInspectStrategy = DataInspectStrategyFactory.getDataInspectStrategy(inspectContext,
                inspectParam.getInspectControlConfigItem());
        fillDetail(detail, dataInspectStrategy.handler(inspectParam));
        // traceDetail is non-null only when the trace strategy exists, so the call below never
        // runs without one.
        if (Objects.nonNull(traceDetail)) {
            fillDetail(traceDetail, controlTraceInspectStrategy.handler(inspectParam));
        }
    }

    /**
     * A new list is built for each item because the condition processor holds this batch's
     * billMap.
     */
    private List<IDataInspectParamPostProcessor> getPostProcessors(Map<Long, DynamicObject> billMap) {
        List<IDataInspectParamPostProcessor> postProcessors = new ArrayList<>(8);
        postProcessors.add(new InspectParamConditionPostProcessor(billMap));
        postProcessors.add(new DataInspectParamBillNullPropFilterPostProcessor());
        postProcessors.add(new DataInspectParamInfoDateFilterPostProcessor());
        postProcessors.add(new DateInspectParamReportOrgFilterPostProcessor());
        // The info-fill step runs after the date and organization filters, so it only fills bills
        // that are still in scope.
        postProcessors.add(new DataInspectParamInfoFillPostProcessor());
        // The trace filter runs only in control-trace mode, before the execution-record fill.
        if (inspectContext.isControlTraceInspect()) {
            postProcessors.add(new BillControlTraceFilterPostProcessor());
        }
        // Execution records are filled last, after every filter has run.
        postProcessors.add(new PlanExecuteRecordInfoFillPostProcessor());
        return postProcessors;
    }

    /**
     * 将核查策略结果写入核查明细：异常单据按单据去重，异常执行记录按记录去重
     */
    private void fillDetail(BillInspectionDetail detail, InspectControlResult inspectControlResult) {
        // A result with no error leaves the detail unchanged, including its default result.
        if (!inspectControlResult.hasError()) {
            return;
        }
        detail.setExecResult(InspectionExecResult.EXCEPTION);
        detail.setRepairResult(InspectionRepairResult.PENDING);
        // Ids already in the detail are collected first, so a bill reported by several batches or
        // items is listed only once.
        Set<Long> existBillIds = detail.getErrorBizBillList().stream()
                .map(BillInspectionDetail.BillObject::getId).collect(Collectors.toSet());
        PlanExecuteOpType planExecuteOpType = inspectControlResult.getPlanExecuteOpType();
        for (BillBizInfo billBizInfo : inspectControlResult.getBillBizInfos()) {
            // Set.add returns false for a repeat; for example, bill 7 reported in two batches is
            // added only the first time.
            if (existBillIds.add(billBizInfo.getBillId())) {
                // A null bill number becomes an empty string, and the error type comes from the
                // result's operation type.
                detail.addErrorBizBill(new BillInspectionDetail.BillObject(billBizInfo.getBillId(),
                        Objects.toString(billBizInfo.getBillNo(), ""),
                        InspectErrorType.getInspectErrorTypeByPlanExecuteOp(planExecuteOpType)));
            }
        }
        // Execution records are deduplicated the same way, by record id.
        Set<Long> existRecordIds = detail.getErrorExecRecordList().stream()
                .map(BillInspectionDetail.BillObject::getId).collect(Collectors.toCollection(HashSet::new));
        for (PlanRecordInfo planRecordInfo : inspectControlResult.getPlanRecordInfos()) {
            if (existRecordIds.add(planRecordInfo.getId())) {
                // Each record keeps its own error type instead of one derived from the operation.
                detail.addErrorExecRecord(new BillInspectionDetail.BillObject(planRecordInfo.getId(),
                        Objects.toString(planRecordInfo.getRecordNumber(), ""), planRecordInfo.getInspectErrorType()));
            }
        }
    }

    /**
     * Builds an empty detail for one rule and target, with no errors and no result set.
     */
    private BillInspectionDetail createDetail(BillMatchRule matchRule, InspectionTargetType targetType, String inspectRange) {
        BillInspectionDetail detail = new BillInspectionDetail();
        detail.setBizBill(matchRule.getEntityType());
        detail.setMatchRuleId(matchRule.getId());
        detail.setInspectTarget(targetType);
        detail.setInspectRange(inspectRange);
        // The repair method is recorded only when the context has a handle type.
        if (Objects.nonNull(inspectContext.getHandleType())) {
            detail.setRepairMethod(inspectContext.getHandleType().getNumber());
        }
        return detail;
    }

    /**
     * 核查范围：核查的日期区间
     */
    private String getInspectRange() {
        // The range reads like "2024-01-01~2024-03-31", from the earliest start date to the latest
        // end date; a date range is required.
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        return DateUtils.formatString(inspectDateRange.getMinStartDate(), "yyyy-MM-dd") + "~"
                + DateUtils.formatString(inspectDateRange.getMaxEndDate(), "yyyy-MM-dd");
    }

    /**
     * 按匹配规则整理核查方案的预占、实占规则，每个配置了条件的操作形成一个核查项
     */
    private List<InspectControlConfig> getInspectControlConfigList(InspectionConfig inspectionConfig) {
        // Keyed by match rule id with insertion order kept; a pre rule and an actual rule for id 5
        // end up in one config with up to six items.
        Map<Long, InspectControlConfig> configMap = new LinkedHashMap<>(8);
        List<InspectionPreOccupyRule> preOccupyRuleList = inspectionConfig.getPreOccupyRuleList();
        if (EmptyUtil.isNoEmpty(preOccupyRuleList)) {
            for (InspectionPreOccupyRule rule : preOccupyRuleList) {
                // The config constructor takes the match rule id, so a new config already knows
                // its rule.
                InspectControlConfig config = configMap.computeIfAbsent(rule.getMatchRuleId(), InspectControlConfig::new);
                // The three pre-occupy operations are added in a fixed order: occupy, cancel, then
                // release.
                addConfigItem(config, PlanExecuteOpType.PRE_OCCUPY_WRITE, rule.getPreOccupyCondition());
                addConfigItem(config, PlanExecuteOpType.PRE_OCCUPY_DELETE, rule.getCancelPreOccupyCondition());
                addConfigItem(config, PlanExecuteOpType.PRE_OCCUPY_RELEASE, rule.getReleasePreOccupyCondition());
            }
        }
        List<InspectionActualOccupyRule> actualOccupyRuleList = inspectionConfig.getActualOccupyRuleList();
        if (EmptyUtil.isNoEmpty(actualOccupyRuleList)) {
            for (InspectionActualOccupyRule rule : actualOccupyRuleList) {
                InspectControlConfig config = configMap.computeIfAbsent(rule.getMatchRuleId(), InspectControlConfig::new);
                // The actual-occupy operations are added after the pre-occupy ones in the same
                // config.
                addConfigItem(config, PlanExecuteOpType.WRITE, rule.getActualOccupyCondition());
                addConfigItem(config, PlanExecuteOpType.CANCEL, rule.getCancelActualOccupyCondition());
                addConfigItem(config, PlanExecuteOpType.RELEASE, rule.getReleaseActualOccupyCondition());
            }
        }
        return new ArrayList<>(configMap.values());
    }

    private void addConfigItem(InspectControlConfig config, PlanExecuteOpType planExecuteOpType, String condition) {
        // An empty condition means the operation is not inspected, so no item is created for it.
        if (EmptyUtil.isEmpty(condition)) {
            return;
        }
        // Every item carries the config's match rule id, its operation type and its condition.
        config.addInspectControlConfigItem(
                new InspectControlConfig.InspectControlConfigItem(config.getMatchRuleId(), planExecuteOpType, condition));
    }

    @Override
    protected BillInspectionLog getLogInstance() {
        // Starts empty; doDataInspect adds the detail lists to it.
        return new BillInspectionLog();
    }
}

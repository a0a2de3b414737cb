/*
 * Holds the state that every step of one control request shares: the request and operation
 * identity, the execute parameters still to run and those that failed, and per-system lookups of
 * systems, control times, strategies and match rules, plus trace info and the amount cache.
 * Loading methods keep the first entry per key, so reloading the same data is harmless. The
 * constructor seeds three parameter post-processors, and callers add more, at most one per class.
 * The strategy detail info and the related report data manager are built lazily on first access.
 * The related report data manager is built from whatever parameter list is set at that moment.
 * Multi-source checks on upstream bills are cached per bill id.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.impl.ControlContextFillBackPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlRequestUpdateRecordManager;
import kd.tmc.fpm.business.mvc.service.impl.ControlTraceManager;
import kd.tmc.fpm.business.mvc.service.impl.MatchFieldRelateMergeKeyPostProcessor;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 计划控制上下文：一次控制请求（预占、实占、取消、释放或余额查询）中各环节共用的信息
 */
public class ControlContext {

    /**
     * 业务单据所在的数据路由
     */
    private String dbRouteKey;

    /**
     * 业务操作名，如 submit-audit
     */
    private String opName;

    /**
     * 业务操作编码，操作名“-”前的部分
     */
    private String opCode;

    /**
     * 本次控制的操作类型
     */
    private PlanExecuteOpType planExecuteOpType;

    /**
     * 业务单据类型
     */
    private String entityType;

    /**
     * 本次控制请求的请求id
     */
    private Long requestId;

    /**
     * 当前仍处于初始状态的最小请求id
     */
    private Long currentMinRequestId;

    /**
     * 待执行的控制参数
     */
    private List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>(16);

    /**
     * 执行失败的控制参数
     */
    private List<ControlExecuteParam> failedControlExecuteParamList = new ArrayList<>(4);

    /**
     * 体系id - 体系
     */
    private Map<Long, FundPlanSystem> systemMap = new LinkedHashMap<>(4);

    /**
     * 体系id - 控制执行时机
     */
    private Map<Long, ControlTime> controlTimeMap = new HashMap<>(4);

    /**
     * 体系id - 控制策略
     */
    private Map<Long, List<ControlStrategy>> controlStrategyMap = new HashMap<>(4);

    /**
     * 规则id - 业务取数规则
     */
    private Map<Long, BillMatchRule> billMatchRuleMap = new LinkedHashMap<>(8);

    /**
     * 单据id#体系id - 控制链路信息
     */
    private Map<String, List<ControlTraceInfo>> controlTraceInfoMap = new HashMap<>(16);

    /**
     * 本次控制的额度缓存
     */
    private ControlAmountCache controlAmountCache = new ControlAmountCache();

    /**
     * 控制链路id管理
     */
    private ControlTraceManager controlTraceManager;

    /**
     * 控制请求更新记录管理
     */
    private ControlRequestUpdateRecordManager controlRequestUpdateRecordManager;

    /**
     * 合并键（首个同签名参数的唯一id） - 原始控制参数
     */
    private Map<String, ControlExecuteParam> controlExecuteParamMergeMap = new HashMap<>(16);

    /**
     * 管控细化信息
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;

    /**
     * 关联编制数据管理
     */
    private IRelateReportDataManager relateReportDataManager;

    /**
     * 单据id - 是否多单合并下推
     */
    private Map<Long, Boolean> multiSourceMap = new HashMap<>(16);

    /**
     * 执行参数后置处理器
     */
    private List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = new ArrayList<>(16);

    /**
     * 默认带上匹配所需的处理器：填充体系等上下文、合并同签名参数、映射编报主体及科目
     */
    public ControlContext() {
        // Insertion order here does not decide run order: the execute manager sorts this list by
        // getOrder before invoking it.
        controlExecuteParamPostProcessorList.add(new ControlContextFillBackPostProcessor());
        controlExecuteParamPostProcessorList.add(new MatchFieldRelateMergeKeyPostProcessor());
        controlExecuteParamPostProcessorList.add(new ControlExecuteParamPostProcessorImpl());
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getCurrentMinRequestId() {
        return currentMinRequestId;
    }

    public void setCurrentMinRequestId(Long currentMinRequestId) {
        this.currentMinRequestId = currentMinRequestId;
    }

    public List<ControlExecuteParam> getControlExecuteParamList() {
        return controlExecuteParamList;
    }

    /**
     * Replaces the list that getBillEntityType and getRelateReportDataManager read. A manager
     * already built by getRelateReportDataManager is not rebuilt after this call.
     */
    public void setControlExecuteParamList(List<ControlExecuteParam> controlExecuteParamList) {
        this.controlExecuteParamList = controlExecuteParamList;
    }

    public List<ControlExecuteParam> getFailedControlExecuteParamList() {
        return failedControlExecuteParamList;
    }

    /**
     * 同一参数只登记一次
     */
    public void addFailedControlExecuteParam(ControlExecuteParam controlExecuteParam) {
        // The check goes through ControlExecuteParam.equals with a linear scan, so a parameter
        // equal to one already registered is ignored.
        if (failedControlExecuteParamList.contains(controlExecuteParam)) {
            return;
        }
        failedControlExecuteParamList.add(controlExecuteParam);
    }

    public void addSystem(FundPlanSystem fundPlanSystem) {
        if (Objects.isNull(fundPlanSystem)) {
            return;
        }
        // A later system with the same id replaces the stored value, but LinkedHashMap keeps the
        // key's first insertion position.
        systemMap.put(fundPlanSystem.getId(), fundPlanSystem);
    }

    public FundPlanSystem getSystem(Long systemId) {
        return systemMap.get(systemId);
    }

    public List<FundPlanSystem> getAllFundPlanSystem() {
        // Returns a fresh list, so callers can change it without touching the map.
        return new ArrayList<>(systemMap.values());
    }

    /**
     * 同一体系以先加入的控制时机为准
     */
    public void addControlTimes(List<ControlTime> controlTimes) {
        if (EmptyUtil.isEmpty(controlTimes)) {
            return;
        }
        for (ControlTime controlTime : controlTimes) {
            // putIfAbsent makes the first control time per system win; later duplicates are
            // dropped silently.
            controlTimeMap.putIfAbsent(controlTime.getSystemId(), controlTime);
        }
    }

    public ControlTime getControlTime(Long systemId) {
        return controlTimeMap.get(systemId);
    }

    /**
     * 是否已加载该体系的控制时机
     */
    public boolean hasControlTime(Long systemId) {
        // The execute manager uses this to load control times only for systems not seen yet in
        // this context.
        return controlTimeMap.containsKey(systemId);
    }

    /**
     * 按体系归集控制策略，同一策略只加入一次
     */
    public void addControlStrategy(List<ControlStrategy> controlStrategies) {
        if (EmptyUtil.isEmpty(controlStrategies)) {
            return;
        }
        for (ControlStrategy controlStrategy : controlStrategies) {
            // The strategy list for a system is created on first use. A strategy whose id is
            // already in that list is skipped, so loading the same strategies twice adds nothing.
            List<ControlStrategy> strategyList = controlStrategyMap.computeIfAbsent(controlStrategy.getSystemId(), k -> new ArrayList<>(4));
            boolean exists = strategyList.stream().anyMatch(s -> Objects.equals(s.getId(), controlStrategy.getId()));
            if (!exists) {
                strategyList.add(controlStrategy);
            }
        }
    }

    /**
     * 获取编报主体在体系、编报类型下适用的控制策略：优先取适用编报主体包含该主体的策略，
     * 其次取未限定编报主体的策略，都没有时返回null
     */
    public ControlStrategy getControlStrategy(Long systemId, Long reportTypeId, Long reportOrgId) {
        // Example: system S has A (report types [1], no orgs), B (types [1], orgs [10]) and C
        // (types [2], orgs [10]). Type 1 with org 10 gives B, type 1 with org 20 gives A, and type
        // 2 with org 20 gives null, because C is not a default. A strategy with a null report type
        // list is never returned.
        List<ControlStrategy> controlStrategies = controlStrategyMap.get(systemId);
        if (EmptyUtil.isEmpty(controlStrategies)) {
            return null;
        }
        List<ControlStrategy> reportTypeStrategies = controlStrategies.stream()
                .filter(strategy -> Objects.nonNull(strategy.getReportType()))
                .filter(strategy -> strategy.getReportType().stream().map(ReportType::getId).anyMatch(id -> Objects.equals(id, reportTypeId)))
                .collect(Collectors.toList());
        // The default is the first strategy, in list order, that has no applicable report orgs.
        ControlStrategy defaultControlStrategy = reportTypeStrategies.stream()
                .filter(strategy -> EmptyUtil.isEmpty(strategy.getApplyReportOrgs()))
                .findFirst()
                .orElse(null);
        // An org-specific match wins over the default; among several matches, the first in list
        // order is taken.
        return reportTypeStrategies.stream()
                .filter(strategy -> EmptyUtil.isNoEmpty(strategy.getApplyReportOrgs()))
                .filter(strategy -> strategy.getApplyReportOrgs().stream().map(ApplyReportOrg::getReportOrgId)
                        .anyMatch(id -> Objects.equals(id, reportOrgId)))
                .findFirst()
                .orElse(defaultControlStrategy);
    }

    public ControlStrategyDetailControlInfo getControlStrategyDetailControlInfo() {
        // Built once and given this context, so it reads the context's current state whenever it
        // is used.
        if (Objects.isNull(controlStrategyDetailControlInfo)) {
            controlStrategyDetailControlInfo = new ControlStrategyDetailControlInfo(this);
        }
        return controlStrategyDetailControlInfo;
    }

    public void addBillMatchRule(List<BillMatchRule> billMatchRules) {
        if (EmptyUtil.isEmpty(billMatchRules)) {
            return;
        }
        for (BillMatchRule billMatchRule : billMatchRules) {
            // The first rule per id is kept, and LinkedHashMap preserves load order.
            billMatchRuleMap.putIfAbsent(billMatchRule.getId(), billMatchRule);
        }
    }

    public Map<String, List<ControlTraceInfo>> getControlTraceInfoMap() {
        return controlTraceInfoMap;
    }

    public void setControlTraceInfoMap(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        this.controlTraceInfoMap = controlTraceInfoMap;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public void setControlAmountCache(ControlAmountCache controlAmountCache) {
        this.controlAmountCache = controlAmountCache;
    }

    public void setControlTraceManager(ControlTraceManager controlTraceManager) {
        this.controlTraceManager = controlTraceManager;
    }

    /**
     * 单据当前的控制链路id，尚未初始化链路时为null
     */
    public Long getControlTraceId(Long billId) {
        // Returns null until a trace manager has been set through setControlTraceManager.
        if (Objects.isNull(controlTraceManager)) {
            return null;
        }
        return controlTraceManager.getControlTraceId(billId);
    }

    /**
     * 单据是否由同一单据类型的多张上游单据合并下推而来，按单据缓存
     */
    public boolean isMultiSource(Long billId) {
        // checkMultiSource always returns TRUE or FALSE, never null, so every answer is cached and
        // the upstream lookup runs at most once per bill.
        return multiSourceMap.computeIfAbsent(billId, this::checkMultiSource);
    }

    private Boolean checkMultiSource(Long billId) {
        // If no entity type can be found for the bill, it counts as single-source.
        String billEntityType = getBillEntityType(billId);
        if (EmptyUtil.isEmpty(billEntityType)) {
            return Boolean.FALSE;
        }
        // An empty upstream result counts as single-source.
        List<ControlBOTPInfo> upperList = ControlBOTPHelper.findUpBill(billEntityType, billId);
        if (EmptyUtil.isEmpty(upperList)) {
            return Boolean.FALSE;
        }
        // 直接上游（层级最小的一层）中，同一单据类型的不同单据超过1张视为多源
        Integer nearestLevel = upperList.stream().map(ControlBOTPInfo::getLevel)
                .filter(Objects::nonNull).min(Integer::compareTo).orElse(null);
        // Only the nearest level is kept, and upstream bills of the bill's own entity type are
        // excluded. Example: levels X#5@1, X#6@1 and Y#7@2 give X→{5,6}, so the result is true;
        // with only X#5 at level 1 the result is false.
        Map<String, Set<Long>> upperBillMap = upperList.stream()
                .filter(info -> Objects.equals(info.getLevel(), nearestLevel))
                .filter(info -> !Objects.equals(info.getEntityType(), billEntityType))
                .collect(Collectors.groupingBy(ControlBOTPInfo::getEntityType,
                        Collectors.mapping(ControlBOTPInfo::getId, Collectors.toSet())));
        return upperBillMap.values().stream().anyMatch(ids -> ids.size() > 1);
    }

    private String getBillEntityType(Long billId) {
        // Takes the entity type from the first parameter that carries this bill, and falls back to
        // the context's entity type if none does.
        return controlExecuteParamList.stream()
                .map(ControlExecuteParam::getBillBizInfo)
                .filter(Objects::nonNull)
                .filter(billBizInfo -> Objects.equals(billBizInfo.getBillId(), billId))
                .map(billBizInfo -> billBizInfo.getEntityType())
                .findFirst()
                .orElse(entityType);
    }

    public ControlRequestUpdateRecordManager getControlRequestUpdateRecordManager() {
        return controlRequestUpdateRecordManager;
    }

    public void setControlRequestUpdateRecordManager(ControlRequestUpdateRecordManager controlRequestUpdateRecordManager) {
        this.controlRequestUpdateRecordManager = controlRequestUpdateRecordManager;
    }

    public void setControlExecuteParamMergeMap(Map<String, ControlExecuteParam> controlExecuteParamMergeMap) {
        this.controlExecuteParamMergeMap = controlExecuteParamMergeMap;
    }

    /**
     * 按合并键找到合并到的原始控制参数
     */
    public ControlExecuteParam getOriginalControlExecuteParam(String mergeKey) {
        // Returns null for an empty key or when the merge map was set to null.
        if (EmptyUtil.isEmpty(mergeKey) || Objects.isNull(controlExecuteParamMergeMap)) {
            return null;
        }
        return controlExecuteParamMergeMap.get(mergeKey);
    }

    /**
     * 关联编制数据管理器，首次使用时以各控制参数匹配到的编制数据为源数据创建
     */
    public IRelateReportDataManager getRelateReportDataManager() {
        if (Objects.isNull(relateReportDataManager)) {
            // Matched report data from all parameters is merged and deduplicated by id, keeping
            // the first occurrence in parameter order. The manager is created only once, so
            // parameters changed afterward are not reflected.
            List<ReportData> sourceReportDataList = controlExecuteParamList.stream()
                    .map(ControlExecuteParam::getMatchedReportDataList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new))
                    .values().stream().collect(Collectors.toList());
            relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(sourceReportDataList, this);
        }
        return relateReportDataManager;
    }

    public List<IControlExecuteParamPostProcessor> getControlExecuteParamPostProcessorList() {
        return controlExecuteParamPostProcessorList;
    }

    /**
     * 加入执行参数后置处理器，同一类型的处理器只加入一次
     */
    public void addControlExecuteParamPostProcessor(IControlExecuteParamPostProcessor postProcessor) {
        // Duplicates are detected by exact runtime class, so a subclass instance is treated as a
        // different type. The three processors seeded by the constructor also count as already
        // present.
        boolean exists = controlExecuteParamPostProcessorList.stream()
                .anyMatch(p -> Objects.equals(p.getClass(), postProcessor.getClass()));
        if (!exists) {
            controlExecuteParamPostProcessorList.add(postProcessor);
        }
    }
}

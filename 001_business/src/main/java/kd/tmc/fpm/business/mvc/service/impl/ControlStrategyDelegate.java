/*
 * Builds plan execute records for control strategies and works out the quota changes they cause.
 * createPlanExecuteRecord turns a ControlExecuteParam into a withholding record, and fillMatchInfo
 * goes the other way: it copies an existing record's match data onto a param with the amount
 * negated. fillCompleteControlUpdateInfo writes each new withholding record's per-report-data
 * holdings into the ControlAmountCache held by the shared ControlContext. It then merges the diffs
 * that RelateReportDataDiffManager propagates with the cache's own diffs. The context also
 * supplies the trace map, request id, route key and op type, and reports are cached per delegate
 * by id.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;

/**
 * 控制策略代理：各控制执行策略共用的执行记录创建、匹配信息回填、链路记录处理及额度差量汇总
 */
public class ControlStrategyDelegate {

    private static final Log logger = LogFactory.getLog(ControlStrategyDelegate.class);

    /**
     * Shared per-run state: amount cache, trace info map, execute params, request id, route key,
     * op type and op name; every method reads or mutates it.
     */
    private ControlContext controlContext;

    /**
     * Filled lazily by getReportRepository; read it through that method rather than directly.
     */
    private IReportRepository reportRepository;

    /**
     * 报表id - 报表（含模板、体系、汇率信息）
     */
    private Map<Long, Report> reportCache = new HashMap<>(16);

    public ControlStrategyDelegate(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    /**
     * 按控制参数创建一条预扣减状态的计划执行记录，金额为参数折算后的执行金额
     */
    public PlanExecuteRecord createPlanExecuteRecord(ControlExecuteParam controlExecuteParam) {
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        BillMatchRule matchRule = controlExecuteParam.getMatchRule();
        PlanExecuteRecord record = new PlanExecuteRecord();
        // A fresh global id per call, so two calls with the same param yield two distinct records.
        record.setId(DB.genGlobalLongId());
        record.setBillBizInfo(billBizInfo);
        // A param without a match rule gives a record with a null match rule id.
        record.setMatchRuleId(Objects.isNull(matchRule) ? null : matchRule.getId());
        record.setSystemId(controlExecuteParam.getSystemId());
        record.setReportOrgId(controlExecuteParam.getReportOrgId());
        record.setSubjectId(controlExecuteParam.getSubjectId());
        record.setReportTypeId(controlExecuteParam.getReportTypeId());
        // The op type comes from the context, not the param, so every record built by one delegate
        // carries the same op type.
        record.setExecuteOpType(controlContext.getPlanExecuteOpType());
        // The current and original status and delete flags start equal, as WITHHOLDING and not
        // deleted.
        record.setExecuteStatus(PlanExecuteStatus.WITHHOLDING);
        record.setOriginalExecuteStatus(PlanExecuteStatus.WITHHOLDING);
        record.setDeleteStatus(Boolean.FALSE);
        record.setOriginalDeleteStatus(Boolean.FALSE);
        record.setExecuteDate(new Date());
        // The param's op name wins; an empty one falls back to the context op name.
        record.setBizOpName(EmptyUtil.isEmpty(controlExecuteParam.getBizOpName()) ? controlContext.getOpName() : controlExecuteParam.getBizOpName());
        // 执行金额为折算到计划币别的金额，业务单据金额保留原值
        record.setActAmount(controlExecuteParam.getExecuteActAmount());
        record.setBizBillAmount(controlExecuteParam.getActAmount());
        // The unreleased amount starts as the whole execute amount, e.g. 100 gives 100;
        // processCurrentHoldingRecordIfNeed later snapshots it into beforeReleaseAmt.
        record.setUnReleaseAmt(record.getActAmount());
        record.setRate(controlExecuteParam.getRate());
        record.setRateDate(controlExecuteParam.getRateDate());
        ReportData reportData = controlExecuteParam.getReportData();
        record.setReportData(reportData);
        // The matched list is copied, so later edits to the param's list do not reach the record.
        record.setMatchedReportDataList(new ArrayList<>(controlExecuteParam.getMatchedReportDataList()));
        record.setAccurateMatch(controlExecuteParam.isAccurateMatch());
        // Detail and float match info are copied only when a report data is set; otherwise the
        // record keeps its own defaults for them.
        if (Objects.nonNull(reportData)) {
            record.setDetailMatchInfo(controlExecuteParam.getDetailMatchInfo());
            record.setDetailMatchedDimIdS(new ArrayList<>(controlExecuteParam.getDetailMatchedDimIdS()));
            record.setFloatMatchedDimIdS(new ArrayList<>(controlExecuteParam.getFloatMatchedDimIdS()));
        }
        PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
        // 0L means no original record; the relate id below uses the same 0L convention.
        record.setOriginalRecordId(Objects.isNull(originalPlanExecuteRecord) ? 0L : originalPlanExecuteRecord.getId());
        record.setRelateRecordId(0L);
        record.setControlTraceId(getControlTraceId(billBizInfo));
        String dbRouteKey = controlContext.getDbRouteKey();
        // A route key on the context takes precedence; otherwise it is derived from the bill's
        // entity type.
        record.setDbRouteKey(EmptyUtil.isNoEmpty(dbRouteKey) ? dbRouteKey : DbRouteUtil.getDbRouteKey(billBizInfo.getEntityType()));
        // A null context request id is stored as 0; fillCompleteControlUpdateInfo may overwrite it
        // later.
        record.setRequestId(CommonUtils.getValueOrDefault(controlContext.getRequestId(), 0L));
        // Starts empty; fillHoldingInfo replaces it when fillCompleteControlUpdateInfo processes
        // the record.
        record.setRecordWithoutHoldingInfoList(new ArrayList<>(4));
        record.setWaitConsumeInfoList(new ArrayList<>(1));
        return record;
    }

    /**
     * Looks up the context's trace id for the bill; a null result also falls back to the bill id,
     * so the bill is the trace root whenever no trace id is mapped.
     */
    private Long getControlTraceId(BillBizInfo billBizInfo) {
        try {
            Long controlTraceId = controlContext.getControlTraceId(billBizInfo.getBillId());
            return CommonUtils.getValueOrDefault(controlTraceId, billBizInfo.getBillId());
        } catch (KDBizException e) {
            // 链路管理中没有该单据（例如在链路处理前已失败的参数），以单据自身为链路起点
            logger.info("单据：{}未初始化控制链路id，以单据id作为链路id", billBizInfo.getBillNo());
            return billBizInfo.getBillId();
        }
    }

    /**
     * 将链路处理时判定为异常的记录（业务事务未提交的预扣减记录，已标记删除）加入修改列表，
     * 其预扣减额度已在额度缓存中冲回
     */
    public void deleteErrorRecordIfNeed(ControlUpdateInfo controlUpdateInfo) {
        // Only trace records flagged as updated and also marked deleted qualify; a deleted record
        // that is not flagged for update is left alone. Status becomes FAILURE before the record
        // joins the update list.
        getAllTracePlanExecuteRecord().stream()
                .filter(PlanExecuteRecord::isUpdate)
                .filter(p -> Boolean.TRUE.equals(p.getDeleteStatus()))
                .forEach(p -> {
                    logger.info("删除异常的预扣减记录：{}", p);
                    p.setExecuteStatus(PlanExecuteStatus.FAILURE);
                    controlUpdateInfo.addUpdatePlanExecuteRecord(p);
                });
    }

    /**
     * 补全更新信息：为新增的预扣减记录生成各匹配数据上的预扣减金额并计入额度缓存，
     * 再按关联关系把缓存中的差量推算到上级（汇总、公式）数据
     */
    public void fillCompleteControlUpdateInfo(ControlUpdateInfo controlUpdateInfo) {
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        Long requestId = controlContext.getRequestId();
        for (PlanExecuteRecord record : controlUpdateInfo.getSavePlanExecuteRecordList()) {
            // Only WITHHOLDING records get holdings, so records already set to another status add
            // nothing to the cache.
            if (record.getExecuteStatus() != PlanExecuteStatus.WITHHOLDING) {
                continue;
            }
            // The context request id replaces the creation-time value only when it is non-empty.
            if (EmptyUtil.isNoEmpty(requestId)) {
                record.setRequestId(requestId);
            }
            // Each call adds to the shared cache, so running this twice on the same records would
            // count their holdings twice.
            fillHoldingInfo(record, controlAmountCache);
        }
        // The diffs the cache holds after the holdings above were added.
        List<ControlAmountCache.AmountInfo> updateData = controlAmountCache.getUpdateData();
        // An empty list rather than null, so consumers can iterate it without a check.
        if (EmptyUtil.isEmpty(updateData)) {
            controlUpdateInfo.setUpdateAmountInfoList(new ArrayList<>(0));
            return;
        }
        // Only report data known to this run and carrying a diff become propagation sources; a
        // diff with no known report data still reaches the result through the fallback below.
        Set<Long> updateReportDataIds = updateData.stream().map(ControlAmountCache.AmountInfo::getReportDataId).collect(Collectors.toSet());
        List<ReportData> sourceReportDataList = getKnownReportDataMap(controlUpdateInfo).values().stream()
                .filter(rd -> updateReportDataIds.contains(rd.getId()))
                .collect(Collectors.toList());
        RelateReportDataDiffManager diffManager = new RelateReportDataDiffManager(sourceReportDataList, updateData,
                controlContext.getRelateReportDataManager());
        // The manager recomputes diffs across the related-data graph, including aggregate and
        // formula parents of the changed data.
        ControlAmountCache dagControlAmountCache = diffManager.getReCalculateDagControlAmountCache();
        List<ControlAmountCache.AmountInfo> dagUpdateData = dagControlAmountCache.getUpdateData();
        // 源数据不在关联管理中时，直接使用缓存中的差量
        Set<Long> dagIds = dagUpdateData.stream().map(ControlAmountCache.AmountInfo::getReportDataId).collect(Collectors.toSet());
        List<ControlAmountCache.AmountInfo> result = new ArrayList<>(dagUpdateData);
        // Graph results come first, then raw diffs for ids the graph did not return, so each id
        // appears once. E.g. raw ids {1,2} and graph ids {1,5} give graph entries for 1 and 5 plus
        // the raw entry for 2.
        updateData.stream().filter(a -> !dagIds.contains(a.getReportDataId())).forEach(result::add);
        controlUpdateInfo.setUpdateAmountInfoList(result);
        // Only the first 20 entries are logged, to keep large runs readable.
        logger.info("本次控制需要更新的编制数据差量：{}", CommonUtils.getSubListForSize(result, 20));
    }

    /**
     * 记录在每条匹配数据上预扣减的金额：预占类记锁定金额，实占类记实际金额
     */
    private void fillHoldingInfo(PlanExecuteRecord record, ControlAmountCache controlAmountCache) {
        List<ReportData> matchedReportDataList = record.getMatchedReportDataList();
        // With no matched data the record keeps the empty holding list it was created with.
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return;
        }
        // Occupy operations hold lock amounts and other operations hold actual amounts; each
        // holding gets exactly one of the two.
        boolean occupy = isOccupy(record.getExecuteOpType());
        List<RecordWithoutHoldingInfo> holdingInfoList = new ArrayList<>(matchedReportDataList.size());
        Set<Long> handled = new HashSet<>(matchedReportDataList.size());
        for (ReportData reportData : matchedReportDataList) {
            // De-duplicates by id: a list [A, A, B] produces two holdings, and A's amount enters
            // the cache once.
            if (!handled.add(reportData.getId())) {
                continue;
            }
            // Each report data derives its own amount from the record's execute amount.
            BigDecimal amount = reportData.getReportActAmount(record.getActAmount());
            RecordWithoutHoldingInfo holdingInfo = new RecordWithoutHoldingInfo();
            holdingInfo.setId(DB.genGlobalLongId());
            holdingInfo.setReportDataId(reportData.getId());
            // Initialising the cache first ensures an entry exists for this report data and system
            // before the amount is added.
            controlAmountCache.init(reportData, record.getSystemId());
            if (occupy) {
                holdingInfo.setHoldLockAmt(amount);
                controlAmountCache.updateLockAmount(reportData.getId(), amount);
            } else {
                holdingInfo.setHoldActAmt(amount);
                controlAmountCache.updateActAmount(reportData.getId(), amount);
            }
            holdingInfoList.add(holdingInfo);
        }
        // Replaces the list, so any holdings set earlier on this record are discarded.
        record.setRecordWithoutHoldingInfoList(holdingInfoList);
    }

    /**
     * 本次处理已知的编制数据：链路记录、待保存/修改记录及控制参数上的匹配数据
     */
    private Map<Long, ReportData> getKnownReportDataMap(ControlUpdateInfo controlUpdateInfo) {
        // Insertion order is kept and putIfAbsent keeps the first object seen per id. Records in
        // the update info win over trace records, which win over the params' matched lists.
        Map<Long, ReportData> reportDataMap = new LinkedHashMap<>(64);
        List<PlanExecuteRecord> records = new ArrayList<>(controlUpdateInfo.getAllPlanExecuteRecordList());
        records.addAll(getAllTracePlanExecuteRecord());
        for (PlanExecuteRecord record : records) {
            if (EmptyUtil.isEmpty(record.getMatchedReportDataList())) {
                continue;
            }
            record.getMatchedReportDataList().stream().filter(Objects::nonNull)
                    .forEach(rd -> reportDataMap.putIfAbsent(rd.getId(), rd));
        }
        // Adds report data matched on params, including those whose records were not built.
        controlContext.getControlExecuteParamList().stream()
                .map(ControlExecuteParam::getMatchedReportDataList)
                .flatMap(Collection::stream)
                .forEach(rd -> reportDataMap.putIfAbsent(rd.getId(), rd));
        return reportDataMap;
    }

    private List<PlanExecuteRecord> getAllTracePlanExecuteRecord() {
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        // A run with no trace map yields no trace records.
        if (Objects.isNull(controlTraceInfoMap)) {
            return Collections.emptyList();
        }
        // Nulls are skipped at each level, and distinct relies on PlanExecuteRecord equality, so a
        // record shared by several trace infos appears once.
        return controlTraceInfoMap.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 按原执行记录回填控制参数：原记录、匹配数据、汇率等，执行金额默认为冲回原记录的金额（已折算）
     */
    public void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord) {
        controlExecuteParam.setOriginalPlanExecuteRecord(planExecuteRecord);
        List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
        // A copy, with null becoming an empty list, so the param never shares the record's list.
        controlExecuteParam.setMatchedReportDataList(Objects.isNull(matchedReportDataList) ? new ArrayList<>(0) : new ArrayList<>(matchedReportDataList));
        controlExecuteParam.setReportData(planExecuteRecord.getReportData());
        controlExecuteParam.setReportTypeId(planExecuteRecord.getReportTypeId());
        controlExecuteParam.setAccurateMatch(planExecuteRecord.isAccurateMatch());
        controlExecuteParam.setDetailMatchedDimIdS(new ArrayList<>(planExecuteRecord.getDetailMatchedDimIdS()));
        controlExecuteParam.setFloatMatchedDimIdS(new ArrayList<>(planExecuteRecord.getFloatMatchedDimIdS()));
        controlExecuteParam.setDetailMatchInfo(planExecuteRecord.getDetailMatchInfo());
        controlExecuteParam.setRate(planExecuteRecord.getRate());
        controlExecuteParam.setRateDate(planExecuteRecord.getRateDate());
        // The param's own org and subject take precedence; the record fills them only when they
        // are empty.
        if (EmptyUtil.isEmpty(controlExecuteParam.getReportOrgId())) {
            controlExecuteParam.setReportOrgId(planExecuteRecord.getReportOrgId());
        }
        if (EmptyUtil.isEmpty(controlExecuteParam.getSubjectId())) {
            controlExecuteParam.setSubjectId(planExecuteRecord.getSubjectId());
        }
        // Reverses the record: a record amount of 100 sets the param amount to -100.
        BigDecimal actAmount = CommonUtils.getValueIfNull(planExecuteRecord.getActAmount());
        controlExecuteParam.setActAmount(actAmount.negate(), true);
    }

    /**
     * 控制链路信息的键：单据id#体系id
     */
    public String getControlTraceMapKey(ControlExecuteParam controlExecuteParam) {
        // E.g. bill 1001 in system 2001 gives "1001#2001".
        return String.join("#", controlExecuteParam.getBillBizInfo().getBillId().toString(), controlExecuteParam.getSystemId().toString());
    }

    public String getGroupKey(BillBizInfo billBizInfo, BillMatchRule matchRule) {
        // A missing rule turns into the text "null" in the key via String.valueOf.
        return getGroupKey(billBizInfo, Objects.isNull(matchRule) ? null : matchRule.getId());
    }

    /**
     * 单据+分录+取数规则的分组键，如 "ap_payapply#1001#2001#3001"
     */
    public String getGroupKey(BillBizInfo billBizInfo, Long matchRuleId) {
        // A null or zero entry id leaves that segment empty, e.g. "ap_payapply#1001##3001"; a null
        // rule id becomes "null".
        return String.join("#", String.valueOf(billBizInfo.getEntityType()),
                String.valueOf(billBizInfo.getBillId()),
                Objects.isNull(billBizInfo.getEntryId()) || billBizInfo.getEntryId() == 0L ? "" : billBizInfo.getEntryId().toString(),
                String.valueOf(matchRuleId));
    }

    /**
     * 获取报表（含模板、体系、汇率表、汇率日期、期间），同一报表只加载一次
     */
    public Report getReportById(Long reportId) {
        // If loading throws, computeIfAbsent stores nothing, so a later call for the same id tries
        // the load again. The cache lives as long as this delegate.
        return reportCache.computeIfAbsent(reportId, id -> {
            List<Report> reports = getReportRepository().loadSimpleReport(Collections.singleton(id), prop -> {
                prop.setNeedTemplate(true);
                prop.setNeedSystemId(true);
                prop.setNeedRateTableId(true);
                prop.setNeedRateDate(true);
                prop.setNeedPeriodMember(true);
                prop.setNeedReportPeriodType(true);
            });
            if (EmptyUtil.isEmpty(reports)) {
                // An unknown report id fails the whole call instead of returning null.
                throw new KDBizException("report:" + id + " not exists");
            }
            return reports.get(0);
        });
    }

    private IReportRepository getReportRepository() {
        // Fetched from the service factory on first use and reused afterwards.
        if (Objects.isNull(reportRepository)) {
            reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        }
        return reportRepository;
    }

    /**
     * 是否预占类操作（金额记在锁定额度上）
     */
    public boolean isOccupy(PlanExecuteOpType planExecuteOpType) {
        // A null op type counts as not occupy, so fillHoldingInfo then writes actual amounts.
        return Objects.nonNull(planExecuteOpType) && planExecuteOpType.isOccupyOp();
    }

    /**
     * 是否释放类操作
     */
    public boolean isRelease(PlanExecuteOpType planExecuteOpType) {
        // A null op type counts as not a release.
        return Objects.nonNull(planExecuteOpType) && planExecuteOpType.isRelease();
    }

    /**
     * 绝对值比较：a 是否大于 b，空值按0处理
     */
    public boolean largeThan(BigDecimal a, BigDecimal b) {
        // Compares magnitudes: largeThan(-5, 3) is true, and largeThan(null, 0) is false because
        // null counts as zero.
        return CommonUtils.getValueIfNull(a).abs().compareTo(CommonUtils.getValueIfNull(b).abs()) > 0;
    }

    /**
     * 处理原占用记录（当前持有额度的记录）：记下本次处理前的未释放金额，并纳入修改列表，
     * 使释放后的已释放金额随本次处理一并保存
     */
    public void processCurrentHoldingRecordIfNeed(ControlUpdateInfo controlUpdateInfo,
                                                  ControlTracePlanRecordSort controlTracePlanRecordSort,
                                                  ControlExecuteParam controlExecuteParam) {
        PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
        if (Objects.isNull(originalPlanExecuteRecord)) {
            return;
        }
        // Prefers the instance held by the trace sort, so the update applies to the object the
        // trace uses; otherwise the param's original record is used.
        PlanExecuteRecord holdingRecord = controlTracePlanRecordSort.getRecordById(originalPlanExecuteRecord.getId());
        if (Objects.isNull(holdingRecord)) {
            holdingRecord = originalPlanExecuteRecord;
        }
        // A holding record already marked deleted is not snapshotted or updated.
        if (Boolean.TRUE.equals(holdingRecord.getDeleteStatus())) {
            logger.info("原占用记录：{}已删除，不需要处理", holdingRecord);
            return;
        }
        // Snapshots the unreleased amount before any release in this run, e.g. unReleaseAmt 100
        // gives beforeReleaseAmt 100.
        holdingRecord.setBeforeReleaseAmt(holdingRecord.getUnReleaseAmt());
        controlUpdateInfo.addUpdatePlanExecuteRecord(holdingRecord);
    }

    /**
     * 对链路记录排序
     */
    public ControlTracePlanRecordSort sortedExecuteRecord(List<ControlTraceInfo> traceInfoList, String key) {
        return new ControlTracePlanRecordSort(key, traceInfoList);
    }

    /**
     * 按记录在各匹配数据上的预扣减金额更新额度缓存，用于撤销该记录的影响：
     * 金额按绝对值计，negate 为 true 时扣回（撤销占用类记录），为 false 时加回（撤销释放类记录）；
     * occupy 为 true 时作用于锁定额度，否则作用于实际额度
     */
    public void updateWithHoldingAmt(PlanExecuteRecord planExecuteRecord, boolean negate, boolean occupy) {
        List<RecordWithoutHoldingInfo> holdingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        // A record without holdings leaves the cache unchanged.
        if (EmptyUtil.isEmpty(holdingInfoList)) {
            return;
        }
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
        // Cache entries are initialised for the matched data before updating; with no matched data
        // the updates go straight to whatever entries the cache already holds.
        if (EmptyUtil.isNoEmpty(matchedReportDataList)) {
            controlAmountCache.init(matchedReportDataList, planExecuteRecord.getSystemId());
        }
        for (RecordWithoutHoldingInfo holdingInfo : holdingInfoList) {
            // The stored sign is ignored: a hold of -80 gives -80 when negate is true and +80 when
            // false. fillHoldingInfo sets only one field per holding, so occupy has to match the
            // record's op type as isOccupy reports it.
            BigDecimal amount = CommonUtils.getValueIfNull(occupy ? holdingInfo.getHoldLockAmt() : holdingInfo.getHoldActAmt()).abs();
            BigDecimal value = negate ? amount.negate() : amount;
            // The same occupy flag picks both the holding field read above and the cache amount
            // updated here.
            if (occupy) {
                controlAmountCache.updateLockAmount(holdingInfo.getReportDataId(), value);
            } else {
                controlAmountCache.updateActAmount(holdingInfo.getReportDataId(), value);
            }
        }
    }
}

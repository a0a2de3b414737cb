/*
 * Checks that a plan change bill leaves no leaf, non-balance subject line of its main report with
 * a negative available balance, meaning plan amount (plus this change's adjustment) minus locked
 * amount minus actual amount. The public list entry loads the change records, their main-table
 * reports and, per system id, the fund plan systems. It then runs the per-record check and joins
 * every failure message with ";". The per-record check copies locked and actual amounts from the
 * original report lines onto the changed lines and checks those lines. It then recalculates the
 * report restricted to the current period and its detail periods and checks the remaining lines.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.validate.report.ReportChangeSubmitValidator;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportChangeCheckHelper {

    /**
     * Used only by excessCheckValidatorMessage, to log the amounts behind a failed check.
     */
    private static final Log LOGGER = LogFactory.getLog(ReportChangeCheckHelper.class);

    public static ReportService reportService = new ReportService();

    private static IPlanChangeRepository repository = new PlanChangeRepository();

    private static IReportRepository reportRepository = new ReportRepository();

    private static IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Dimension types whose member names appear in getErrorMessage; the other dimensions of a line
     * are left out of the message.
     */
    private static final Set<DimensionType> NOTIFY_DIMENSION_TYPE_SET;

    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);

        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        dimensionTypeSet.add(DimensionType.COMPANY);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.SETTLEMENT_TYPE);

        NOTIFY_DIMENSION_TYPE_SET = Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * Returns only the first failure, because the check stops at the first line whose available
     * balance is negative. Changed lines are checked with their current adjustment added, and
     * unchanged lines of the current period are checked after the report is recalculated. Every
     * line in the change report must be a ReportChangeData, since the lines are cast without a
     * check.
     */
    public static FpmOperateResult<Void> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord, PlanChangeReport planChangeReport,
                                                      Report report, FundPlanSystem fundPlanSystem) {
        // The try-with-resources closes the span on every return, including the early error
        // returns in both loops.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("checkAdjustedAvailableAmt_method")) {
            FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        span.addTag("helper_checkAdjustedAvailableAmt_method_step1");
        // 查询fpm_member 中平衡的数据
        QFilter qFilter = new QFilter("bodysystem", "in", fundPlanSystem.getId()).and("flow", "=", FlowType.BALANCE.getNumber());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{qFilter});
        Set<Long> balanceSubjects = Arrays.stream(load)
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two report lines share an id.
        Map<Long, ReportData> orgReportDataMap = report.getReportDataList().stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity()));
        // Each changed line takes its locked and actual amounts from the report line it came from.
        // Lines with no original id, or whose original is not in the report, keep their own
        // values.
        reportDataList.forEach(item -> {
            ReportChangeData changeData = (ReportChangeData) item;
            Long originalReportDataId = changeData.getOriginalReportDataId();
            if (EmptyUtil.isNoEmpty(originalReportDataId)) {
                ReportData reportData = orgReportDataMap.get(originalReportDataId);
                if (Objects.nonNull(reportData)) {
                    item.setLockAmt(reportData.getLockAmt());
                    item.setActAmt(reportData.getActAmt());
                }
            }
        });
        span.addTag("helper_checkAdjustedAvailableAmt_method_step2");
        // 查询科目模板明细
        Set<Long> leafAcctMemberIds = planChangeReport.getTemplate().getAccountSettings().stream()
                .filter(o -> EmptyUtil.isEmpty(o.getChildren()))
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        span.addTag("helper_checkAdjustedAvailableAmt_method_step3");
        // Only leaf subjects are checked; a template account setting with no children counts as a
        // leaf. The subject value is looked up in Long sets, so it matches only when it is stored
        // as a Long.
        for (ReportData reportData : reportDataList) {
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            Object value = reportChangeData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // 排除平衡科目
            if (balanceSubjects.contains(value)) {
                continue;
            }
            // 如果不是叶子节点
            if (!leafAcctMemberIds.contains(value)) {
                continue;
            }
            // 如果该 报表数据所在的科目行 本次事项调整金额为0 则不处理
            if (BigDecimal.ZERO.compareTo(reportChangeData.getCurrentAdjustAmt()) == 0) {
                // compareTo ignores scale, so an adjustment of 0.00 is also skipped here.
                continue;
            }
            // Example: plan 100, adjustment -30, locked 50, actual 30 gives 100 - 30 - 50 - 30 =
            // -10, which fails. An adjustment of +20 would give 40 and pass.
            BigDecimal reportPlanAllAmt = reportData.getPlanAmt().add(reportChangeData.getCurrentAdjustAmt())
                    .subtract(reportData.getLockAmt())
                    .subtract(reportData.getActAmt());
            int flag = reportPlanAllAmt.compareTo(BigDecimal.ZERO);
            if (flag < 0) {
                //校验失败，可用余额小于0
                String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, reportData);

                return FpmOperateResult.error(errorMessage);
            }
        }
            // Ids of the changed lines. Lines of the recalculated report with one of these ids
            // were covered by the first loop and are skipped below.
            Map<Long, ReportData> planChangeRdMap = reportDataList.stream()
                    .collect(Collectors.toMap(ReportData::getId, Function.identity()));
            List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
            // The current period's own id is added to its detail period ids, so lines on either
            // the summary period or a detail period are kept.
            Set<Long> periodIds = currentReportPeriodDetail.stream().map(DimMember::getId).collect(Collectors.toSet());
            PeriodMember currentReportPeriod = report.getCurrentReportPeriod();
            periodIds.add(currentReportPeriod.getId());
            // Keeps only non-auxiliary lines whose period is the current period or one of
            // its detail periods. The report's data list is replaced only for the recalculation
            // and restored afterwards.
            List<ReportData> originalReportDataList = report.getReportDataList();
            List<ReportData> currentPeriodReportDataList = report.getReportDataList().stream()
                    .filter(item -> !item.isAuxiliaryInfo())
                    .filter(item -> periodIds.contains(((Long) item.getDimValByDimType(DimensionType.PERIOD))))
                    .collect(Collectors.toList());
            // The recalculation sees only the filtered lines, and the full list is put back right
            // after. The loop below reads amounts from the same line objects that calculateReport
            // was given.
            report.setReportDataList(currentPeriodReportDataList);
            reportService.calculateReport(report, fundPlanSystem);
            report.setReportDataList(originalReportDataList);
            for (ReportData reportData : currentPeriodReportDataList) {
                // 跳过已经校验过的reportdata
                if (planChangeRdMap.containsKey(reportData.getId())) {
                    continue;
                }

                Object value = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                // 排除平衡科目
                if (balanceSubjects.contains(value)) {
                    continue;
                }
                // 如果不是叶子节点
                if (!leafAcctMemberIds.contains(value)) {
                    continue;
                }
                // No adjustment is added for these lines. For example, plan 80, locked 60, actual
                // 30 gives -10 and fails.
                BigDecimal reportPlanAllAmt = reportData.getPlanAmt()
                        .subtract(reportData.getLockAmt())
                        .subtract(reportData.getActAmt());
                int flag = reportPlanAllAmt.compareTo(BigDecimal.ZERO);
                if (flag < 0) {
                    //校验失败，可用余额小于0
                    String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, reportData);

                    return FpmOperateResult.error(errorMessage);
                }
            }
        // Reached only when every checked line in both loops has a balance of zero or more.
        return FpmOperateResult.success();
        }
    }


    /**
     * Runs a check over every change report of the record, not only the main table. It reads the
     * subject, currency and period ids of each line and tests the adjusted plan amount minus
     * locked and actual amounts. It returns the first failure message, after logging that line's
     * amounts, or null when every leaf line passes.
     */
    private static String excessCheckValidatorMessage(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();

        for(PlanChangeReport changeReport : changeReportList) {
            List<ReportChangeData> adjustReportDataLst = null;
            Set<Long> leafAcctMemberIds = null;
                leafAcctMemberIds = changeReport.getTemplate().getAccountSettings().stream()
                        .filter(o -> EmptyUtil.isEmpty(o.getChildren()))
                        .map(TemplateAccountSetting::getAccountMemId)
                        .collect(Collectors.toSet());
                adjustReportDataLst = changeReport.getReportDataList().stream()
                        .filter(Objects::nonNull)
                        .filter(ReportChangeData.class::isInstance)
                        .map(o -> (ReportChangeData) o)
                        .collect(Collectors.toList());

            if(EmptyUtil.isEmpty(leafAcctMemberIds) || EmptyUtil.isEmpty(adjustReportDataLst)) {
                continue;
            }


            // 遍历报表(事项调整报表)
            for (ReportChangeData reportChangeData : adjustReportDataLst) {
                List<TemplateDim> dimList = reportChangeData.getDimList();
                List<Object> dimValList = reportChangeData.getDimValList();
                Long acctMemberId = 0L;
                Long currencyMemberId = 0L;
                Long periodMemberId = 0L;
                for (int i = 0; i < dimList.size(); i++) {
                    DimensionType dimType = dimList.get(i).getDimType();
                    if (dimType == DimensionType.SUBJECTS) {
                        // Dimension values are parsed through toString. A null value becomes 0,
                        // which findDimessionMemberName turns into an empty name unless some
                        // member has id 0.
                        acctMemberId = Optional.ofNullable(dimValList.get(i)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    }
                    if (dimType == DimensionType.CURRENCY) {
                        currencyMemberId = Optional.ofNullable(dimValList.get(i)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    }
                    if (dimType == DimensionType.PERIOD) {
                        periodMemberId = Optional.ofNullable(dimValList.get(i)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    }
                }

                // 判断报表的科目 是否是叶子节点
                boolean contains = leafAcctMemberIds.contains(acctMemberId);
                // 非叶子节点不校验
                if (!contains) {
                    continue;
                }
                // 备份计划总金额
                BigDecimal tempAdjustPlanAmt = new BigDecimal(reportChangeData.getAdjustedPlanAmt().toString());
                // 可用总金额
                BigDecimal adjustedAvailableAmt = reportChangeData.getAdjustedPlanAmt().subtract(reportChangeData.getLockAmt()).subtract(reportChangeData.getActAmt());
                // Example: adjusted plan 200, locked 150, actual 60 gives -10, and the formatted
                // message is returned.
                if (adjustedAvailableAmt.compareTo(BigDecimal.ZERO) < 0) {
                    String errMsg = String.format(ResManager.loadKDString(
                            "计划调整单【%1$s】本次调整的维度组合【%2$s/%3$s/%4$s】的调整后可用余额小于0，可能会导致计划执行超额，请确认后再提交。",
                            "ReportChangeCheckHelper_0",
                            "tmc-fpm-business",
                            new Object[0]), planChangeRecord.getNumber(), findDimessionMemberName(fundPlanSystem,DimensionType.SUBJECTS,acctMemberId),
                            findDimessionMemberName(fundPlanSystem,DimensionType.CURRENCY,currencyMemberId),findDimessionMemberName(fundPlanSystem,DimensionType.PERIOD,periodMemberId));

                    // 记录校验不通过的错误日志
                    LOGGER.error(String.format("reportdataId:%s, \nBefore Adjusted Plan Amt:%s, \nAdjusted Plan Amt:%s, \nLock Amt:%s, \nActual Amt:%s, \nAccount ID:%s, \nCurrency ID:%s, \nPeriod ID:%s, \nerrorInfo==> %s",
                            reportChangeData.getId(), tempAdjustPlanAmt, reportChangeData.getAdjustedPlanAmt(), reportChangeData.getLockAmt(), reportChangeData.getActAmt(), acctMemberId, currencyMemberId, periodMemberId, errMsg));
                    return errMsg;
                }
            }
        }
        return null;
    }

    /**
     * 获取错误信息
     * @param planChangeRecord  事项调整单
     * @param fundPlanSystem    体系
     * @param reportData        报表数据
     * @return                  错误信息
     */
    private static String getErrorMessage(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem, ReportData reportData) {
        // 构建超额检查message
        List<TemplateDim> dimList = reportData.getDimList();
        // Dimensions are ordered by ReportChangeSubmitValidator.getScore, so member names appear
        // in a fixed order joined by "/". For example, subject A then currency B gives "A/B".
        List<TemplateDim> templateDimList = dimList.stream()
                .filter(templateDim -> NOTIFY_DIMENSION_TYPE_SET.contains(templateDim.getDimType()))
                .sorted(Comparator.comparing(ReportChangeSubmitValidator::getScore))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (TemplateDim templateDim : templateDimList) {
            // The value for each dimension is read using its detail dimension type and must be a
            // Long.
            Long memberId = (Long) reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(templateDim.getDimType());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            // get() throws NoSuchElementException when the main dimension has no member with that
            // id.
            DimMember member = allDimMemberList.stream().filter(dimMember -> Objects.equals(dimMember.getId(), memberId))
                    .findFirst().get();
            if (sb.length() == 0) {
                sb.append(member.getName());
            } else {
                sb.append("/").append(member.getName());
            }
        }
        String errorMessage = String.format(ResManager.loadKDString(
                "计划调整单【%1$s】本次调整的维度组合【%2$s】的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。",
                "ReportChangeCheckHelper_1",
                "tmc-fpm-business",
                new Object[0]), planChangeRecord.getNumber(), sb);
        return errorMessage;
    }

    /**
     * 校验可用余额是否小于零
     * @param dataList 事项调整单
     * @return key true校验通过 false校验不通过；value 错误信息
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(List<DynamicObject> dataList) {
        // 获取事项调整单信息封装模型
        Set<Long> idSet = dataList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        List<PlanChangeRecord> records = repository.load(idSet, true);
        // If two records share an id, the first one loaded is kept.
        Map<Long, PlanChangeRecord> changeRecordMap = records.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));
        // 获取事项明细中主表的报表ID
        Set<Long> mainReportIds = records.stream().flatMap(record -> record.getChangeReportList().stream())
                .filter(report -> report.getTemplate().isMainTable()).map(PlanChangeReport::getReportId).collect(Collectors.toSet());
        // 查询报表数据
        List<Report> reports = reportRepository.loadReport(mainReportIds);
        // Only main-table reports are loaded, since the per-record check looks only at the
        // main-table change report.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        // 查询体系信息
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(reports.size());
        // Collects one entry per failing bill; passing bills add nothing.
        List<String> hitInfoList = new ArrayList<>();
        for (DynamicObject data : dataList) {
            Long billPkId = data.getLong("id");
            PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
            // systemMap is shared across bills, so each fund plan system is loaded once per call
            // even when several bills use it.
            Pair<Boolean, String> validatorResult = checkAdjustedAvailableAmt(planChangeRecord, reportMap, systemMap);
            if (!validatorResult.getLeft()) {
                hitInfoList.add(validatorResult.getValue());
            }
        }
        if (CollectionUtils.isNotEmpty(hitInfoList)) {
            // Example: two failing bills with messages m1 and m2 give (false, "m1;m2"); no
            // failures give (true, "").
            return Pair.of(false, String.join(";", hitInfoList));
        }
        return Pair.of(true, "");
    }

    /**
     * 校验可用余额是否小于零
     * @param planChangeRecord 事项明细封装模型
     * @param reportMap        报表数据封装模型
     * @param systemMap        体系封装模型
     * @return key true校验通过 false校验不通过；value 错误信息
     */
    private static Pair<Boolean, String> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord, Map<Long, Report> reportMap, Map<Long, FundPlanSystem> systemMap) {
        // 获取事项调整明细中的主表报表数据
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        // get() throws NoSuchElementException if the record has no change report whose template is
        // the main table.
        PlanChangeReport planChangeReport = changeReportList.stream()
                .filter(report -> report.getTemplate().isMainTable()).findFirst().get();
        // 获取报表封装模型
        Report report = reportMap.get(planChangeReport.getReportId());
        // 获取体系信息
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));
        FpmOperateResult<Void> result = checkAdjustedAvailableAmt(planChangeRecord, planChangeReport,report,fundPlanSystem);
        if(result.isSuccess()){
            return Pair.of(true,"");
        }else {
            // All messages of the failed result are joined with ";" into one string.
            return Pair.of(false, result.getMessageList().stream().collect(Collectors.joining(";")));
        }
    }

    /**
     * Looks up the member name in the first dimension of the given type from the system's full
     * dimension list. A missing dimension is thrown as KDBizException with the type number, while
     * a missing member yields an empty string. memberId must not be null, since it is compared
     * with compareTo.
     */
    private static String findDimessionMemberName(FundPlanSystem fundPlanSystem, DimensionType dimensionType, Long memberId) {
        // 找到维度
        Optional<Dimension> dimessionFirst = fundPlanSystem.getDimList().stream()
                .filter(o -> o.getDimType() == dimensionType).findFirst();
        // 若未找到维度 抛出异常
        if(!dimessionFirst.isPresent()) {
            throw new KDBizException(String.format(ResManager.loadKDString("异常：没有找到对应的维度【%1$s】。",
                    "ReportChangeCheckHelper_2",
                    "tmc-fpm-business",
                    new Object[0]), dimensionType.getNumber()));
        }
        // 找到维度
        Dimension dimension = dimessionFirst.get();
        // 获取维度下所有成员
        List<DimMember> memberList = dimension.getAllDimMemberList();

        // 找到对应的成员
        Optional<DimMember> first = memberList.stream().filter(o -> o.getId().compareTo(memberId) == 0).findFirst();
        if(!first.isPresent()) {
            return "";
        }
        return first.get().getName();
    }
}

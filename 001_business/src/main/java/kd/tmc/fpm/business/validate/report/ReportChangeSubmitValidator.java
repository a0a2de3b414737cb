/*
 * Runs the submit checks for a batch of plan change bills. Change records and the main-table
 * reports they use are loaded up front, then each entity goes through these steps in order. A
 * main-only adjustment with no manual-input account is rejected. A bill without non-auxiliary
 * adjustment rows is rejected. Only staged bills go on to the available-amount check and, if that
 * passes, the within-amount balance check. Each bill stops at its first failure, and fund plan
 * systems are cached per call and shared across bills.
 */
package kd.tmc.fpm.business.validate.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 计划调整单-提交操作校验
 */
public class ReportChangeSubmitValidator extends AbstractTmcBizOppValidator {

    private Log logger = LogFactory.getLog(ReportChangeSubmitValidator.class);
    /**
     * Repositories are created with the validator and reused on every call: records come from the
     * change repository, main-table reports from the report repository, and fund plan systems from
     * the dimension repository on a cache miss.
     */
    private IPlanChangeRepository repository = new PlanChangeRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(this.getClass().getName())) {

                span.addTag("load PlanChangeRecord ...");
                // Bill primary keys are cast to Long; the set drops duplicates so each record is
                // loaded once.
                Set<Long> idSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getBillPkId).map(id -> (Long) id).collect(Collectors.toSet());
                List<PlanChangeRecord> records = repository.load(idSet, true);
                // If two records share an id the merge keeps the first, so building the lookup
                // never fails on duplicates.
                Map<Long, PlanChangeRecord> changeRecordMap = records.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));

                span.addTag("load Report ...");
                // 查询主表报表
                Set<Long> mainReportIds = records.stream()
                        .flatMap(record -> record.getChangeReportList().stream())
                        .filter(report -> report.getTemplate().isMainTable())
                        .map(PlanChangeReport::getReportId)
                        .collect(Collectors.toSet());
                // Only main-table report ids are loaded, since the available-amount check reads
                // the main report alone.
                List<Report> reports = reportRepository.loadReport(mainReportIds);
                // No merge function is given, so a repeated report id would make toMap throw
                // IllegalStateException.
                Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
                // 体系缓存
                Map<Long, FundPlanSystem> systemMap = new HashMap<>(reports.size());

                for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                    Object billPkId = extendedDataEntity.getBillPkId();
                    PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
                    // 主表调整，主表没有手工输入不允许
                    if (planChangeRecord.getOriginalReportIdList().size() == 1) {
                        PlanChangeReport firstReport = planChangeRecord.getChangeReportList().get(0);
                        ReportTemplate firstReportTemplate = firstReport.getTemplate();
                        if (firstReportTemplate.isMainTable()) {
                            boolean nonExistManualInput = firstReportTemplate.getAccountSettings().stream().noneMatch(item -> ReportInputType.MANUAL_INPUT == item.getInputType());
                            if (nonExistManualInput) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("【%1$s】提交失败，主表没有手工输入项时，不可只调整主表！请删除计划调整单后，重新调整主表和子表。",
                                        "ReportChangeSubmitValidator_2", "tmc-fpm-business", new Object[0]), planChangeRecord.getNumber()));
                                continue;
                            }
                        }
                    }
                    // 不存在调整数据
                    boolean nonExistAdjustData = planChangeRecord.getChangeReportList().stream().anyMatch(
                            rt -> EmptyUtil.isEmpty(rt.getReportDataList()) || rt.getReportDataList().stream().noneMatch(rd -> !rd.isAuxiliaryInfo())
                    );
                    // True when any change report has no data rows or every row it has is
                    // auxiliary info; for example a report whose two rows are both auxiliary
                    // counts as having no adjustment.
                    if (nonExistAdjustData) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("提交失败，请录入本次调整额度后再提交。", "ReportChangeSubmitValidator_0", "tmc-fpm-business", new Object[0]));
                        continue;
                    }
                    // 仅暂存状态的单据继续校验额度
                    if (planChangeRecord.getStatus() != BillStatus.STAGE) {
                        // Bills in any status other than STAGE pass without the amount and balance
                        // checks.
                        continue;
                    }
                    span.addTag("checkAdjustedAvailableAmt ...");
                    // 按调整后金额校验可用额度
                    if (!checkAdjustedAvailableAmt(planChangeRecord, extendedDataEntity, reportMap,  systemMap)) {
                        // A failed availability check has already added its message, so the
                        // balance check is skipped to keep one error per bill.
                        continue;
                    }
                    span.addTag("checkFlowInOrOutSum ...");
                    // 校验是否平衡
                    if (!checkFlowInOrOutSum(planChangeRecord, extendedDataEntity, systemMap)) {
                        continue;
                    }
                }
            }
            tracer.print();
        }
        logger.info("report change submit validator end...");
    }

    /**
     * 额度内调剂，如果维度1调整了,会有多组调整数据(维度1成员)
     */
    private boolean checkFlowInOrOutSum(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity, Map<Long, FundPlanSystem> systemMap) {
        // Returns true when the bill passes; only AMOUNT_WITHIN adjustments that have adjustment
        // info are checked, every other case passes at once.
        List<AdjustAmtInfo> adjustAmtInfoList = planChangeRecord.getAdjustAmtInfoList();
        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return true;
        }
        if (planChangeRecord.getAdjustType() != AdjustType.AMOUNT_WITHIN) {
            return true;
        }
        // 筛选出维度1有成员的调整信息
        List<AdjustAmtInfo> adjustAmtInfos = adjustAmtInfoList.stream().filter(adjustAmtInfo -> EmptyUtil.isNoEmpty(adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1())).collect(Collectors.toList());

        // The system is cached by id in the map shared with checkAdjustedAvailableAmt, so bills of
        // the same system load it once per validate call.
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(planChangeRecord.getSystemId(), key -> dimensionRepository.loadSystem(planChangeRecord.getSystemId()));

        // When no adjustment info carries a member for page dimension 1, every info is checked;
        // the first unbalanced one ends the loop after adding a single message.
        if (CollectionUtils.isEmpty(adjustAmtInfos)) {
            for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
                if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
                    return false;
                }
            }

        } else {
            // Otherwise every info in the full list is checked, but only when the record has a
            // page dimension type 1; with a blank type the bill passes.
            for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
                // 维度1有值时才校验
                if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType1())) {
                    if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true when an error was added, the reverse of the other checks. Example: inflow sum
     * 100 and outflow sum 0 are not both zero, so the message shows 100.00 and 0 and the method
     * returns true.
     */
    private boolean checkInAndOutAmt(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity, AdjustAmtInfo adjustAmtInfo, FundPlanSystem fundPlanSystem) {
        // 流入调整总额或流出调整总额不为0时提示错误，两个都为0的不提示
        if (isZero(adjustAmtInfo.getAdjustSumAmtIn()) && isZero(adjustAmtInfo.getAdjustSumAmtOut())) {
            return false;
        } else {
            String dimensionName = getDimensionName(planChangeRecord, adjustAmtInfo.getCombinationKey().getCurrencyId(), fundPlanSystem);
            String errorMessage = String.format(ResManager.loadKDString("额度内调剂的校验不通过，请确认计划调整单【%1$s】【%2$s】下的额度调整信息，确保流入调整总额:%3$s、流出调整总额:%4$s 必须为0。",
                    "ReportChangeSubmitValidator_1", "tmc-fpm-business", new Object[0]), planChangeRecord.getNumber(), dimensionName
                    , getAmtValue(adjustAmtInfo.getAdjustSumAmtIn()), getAmtValue(adjustAmtInfo.getAdjustSumAmtOut()));
            addErrorMessage(extendedDataEntity, errorMessage);
            return true;
        }
    }

    /**
     * Formats an amount for messages: a value equal to zero prints as 0, anything else is rounded
     * half-up to two decimals, so 12.345 gives 12.35 and 5 gives 5.00.
     */
    private String getAmtValue(BigDecimal bigDecimal) {
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        return bigDecimal.divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP).toString();
    }

    /**
     * Joins with slashes the names of the main dimensions for page dimension types 1 and 2 and the
     * name of the currency member whose id matches; a blank type or an unmatched currency is left
     * out, so the result may be empty.
     */
    private String getDimensionName(PlanChangeRecord planChangeRecord, Long currencyId, FundPlanSystem fundPlanSystem) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType1())) {
            sb.append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType1())).getName());
        }
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType2())) {
            sb.append("/").append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType2())).getName());
        }
        Dimension dimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Optional<DimMember> first = dimension.getMemberList().stream().filter(dimMember -> Objects.equals(dimMember.getId(), currencyId)).findFirst();
        if (first.isPresent()) {
            if (sb.length() != 0) {
                sb.append("/");
            }
            sb.append(first.get().getName());
        }
        return sb.toString();
    }

    /**
     * compareTo ignores scale, so 0.00 also counts as zero.
     */
    private boolean isZero(BigDecimal bigDecimal) {
        return BigDecimal.ZERO.compareTo(bigDecimal) == 0;
    }

    /**
     * 提示内容前不添加单据编号
     */
    @Override
    public boolean isAddBillNoForContent() {
        // Messages are added without a bill number prefix; the main-only and balance messages put
        // the record number into their own text.
        return false;
    }

    /**
     * 按调整后金额校验可用额度，只校验主表
     */
    private boolean checkAdjustedAvailableAmt(PlanChangeRecord changeRecord, ExtendedDataEntity extendedDataEntity, Map<Long, Report> reportMap, Map<Long, FundPlanSystem> systemMap) {
        // Returns true when the adjusted amounts fit. Only the first main-table change report is
        // checked; the Optional get expects one to exist and throws NoSuchElementException
        // otherwise.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("checkAdjustedAvailableAmt_method")) {
            span.addTag("checkAdjustedAvailableAmt_method_1");
            List<PlanChangeReport> changeReportList = changeRecord.getChangeReportList();
            // 这里只拿主表，子表不用校验
            PlanChangeReport planChangeReport = changeReportList.stream().filter(report -> report.getTemplate().isMainTable()).findFirst().get();
            Report report = reportMap.get(planChangeReport.getReportId());
            span.addTag("checkAdjustedAvailableAmt_method_2");
            FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));
            span.addTag("checkAdjustedAvailableAmt_method_3");
            // The helper does the actual comparison; on failure all its messages are joined with
            // semicolons into one error for the bill.
            FpmOperateResult<Void> result = ReportChangeCheckHelper.checkAdjustedAvailableAmt(changeRecord, planChangeReport, report, fundPlanSystem);
            if (result.isSuccess()) {
                return true;
            }
            addErrorMessage(extendedDataEntity, result.getMessageList().stream().collect(Collectors.joining(";")));
            return false;
        }
    }

    /**
     * Ranks a template dimension by type: subjects 0, currency 1, period 3, company 4, settlement
     * type 5, and every other type 10.
     */
    public static int getScore(TemplateDim templateDim) {
        switch (templateDim.getDimType()) {
            case SUBJECTS:
                return 0;
            case CURRENCY:
                return 1;
            case PERIOD:
                return 3;
            case COMPANY:
                return 4;
            case SETTLEMENT_TYPE:
                return 5;
            default:
                return 10;
        }

    }

    /**
     * 校验用的DTO
     **/
    public static class ReportCheckData extends ReportChangeData {

        /**
         * Check-time view of a report data row that redirects plan amount and id, so checks see
         * the adjusted amount keyed to the original row.
         */
        public ReportCheckData(ReportData reportChangeData) {
            super(reportChangeData);
        }

        @Override
        public BigDecimal getPlanAmt() {
            // 校验时使用调整后的计划金额
            return this.getAdjustedPlanAmt();
        }

        /**
         * Returns the original report data id so a check matches this row to the data it adjusts.
         */
        @Override
        public Long getId() {
            return this.getOriginalReportDataId();
        }
    }
}

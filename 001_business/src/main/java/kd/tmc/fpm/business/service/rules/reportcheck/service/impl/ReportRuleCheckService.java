/*
 * Loads and evaluates report verification rules. loadRuleAndFilter keeps the system's rules for
 * the current report type, but only those whose template and org conditions match. ruleCheck then
 * takes each rule in turn and sums the formula values of the rows matching the check side and of
 * the rows matching the checked side, with the rule's non-org dimensions applied to both. It
 * compares the two sums by the relation type within the tolerance and returns a notice for each
 * rule that fails. Rows of another report type are loaded for the same org from the period that
 * covers the current period's start date.
 */
package kd.tmc.fpm.business.service.rules.reportcheck.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * 编报数据校验规则检查
 * 校验数：校验数报表类型下，满足校验数维度值的数据按数值表达式取值合计；被校验数同理；
 * 两者按勾稽关系（考虑容差）比较，不满足的规则返回校验结果
 */
public class ReportRuleCheckService implements IReportRuleCheck {

    private static final Log logger = LogFactory.getLog(ReportRuleCheckService.class);

    private final IReportVerifyRuleRepository reportVerifyRuleRepository = new ReportVerifyRuleRepository();

    private final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * 加载体系下适用当前报表类型的可用规则，并按模板范围、适用组织过滤
     */
    @Override
    public List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO checkDTO) {
        // Without a system or report type no rules can be looked up, so an empty mutable list is
        // returned.
        if (Objects.isNull(checkDTO.getSystem()) || Objects.isNull(checkDTO.getReportTypeId())) {
            return new ArrayList<>(0);
        }
        List<ReportVerifyRule> rules = reportVerifyRuleRepository.load(checkDTO.getSystem().getId(),
                Collections.singletonList(checkDTO.getReportTypeId()));
        // templateId is null when there is no data source or template, which excludes every
        // template-check rule.
        Long templateId = Optional.ofNullable(checkDTO.getDataSource()).map(ReportDataSource::getTemplate)
                .map(ReportTemplate::getId).orElse(null);
        return rules.stream()
                .filter(rule -> !rule.isTemplateCheck() || matchTemplate(rule, templateId))
                .filter(rule -> matchOrg(rule, checkDTO.getOrgId()))
                .collect(Collectors.toList());
    }

    private boolean matchTemplate(ReportVerifyRule rule, Long templateId) {
        // A template-check rule with no template list never matches.
        if (Objects.isNull(templateId) || EmptyUtil.isEmpty(rule.getReportTemplateList())) {
            return false;
        }
        return rule.getReportTemplateList().stream().anyMatch(tpl -> Objects.equals(tpl.getId(), templateId));
    }

    /**
     * 规则维度中配置了编报主体时，只适用其中的组织
     */
    private boolean matchOrg(ReportVerifyRule rule, Long orgId) {
        // Every ORG dimension that lists members must contain orgId. ORG dimensions without
        // members and all other dimension types impose no limit, and a rule without dimensions
        // always applies.
        if (EmptyUtil.isEmpty(rule.getDimensionList())) {
            return true;
        }
        for (ReportVerifyRuleDimension dimension : rule.getDimensionList()) {
            if (dimension.getDimsionEnums() != DimensionType.ORG || EmptyUtil.isEmpty(dimension.getMemberParams())) {
                continue;
            }
            boolean contains = dimension.getMemberParams().stream()
                    .anyMatch(member -> Objects.equals(member.getDimensionMemberId(), orgId));
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /**
     * 逐条规则检查，返回未通过的规则
     */
    @Override
    public List<ReportVerifyRuleNotifyDTO> ruleCheck(ReportRuleCheckDTO checkDTO) {
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = new ArrayList<>(8);
        // No rules or no data source gives an empty list rather than null.
        if (EmptyUtil.isEmpty(checkDTO.getVerifyRules()) || Objects.isNull(checkDTO.getDataSource())) {
            return notifyDTOList;
        }
        // 按指标拆分的报表数据（金额在各指标行的值上）先合并回各金额字段，数值表达式按金额字段取值
        ReportDataSource source = checkDTO.getDataSource();
        if (source instanceof Report && ((Report) source).needSplit()
                && source.getReportDataList().stream().anyMatch(rd -> rd.getDimValByDimType(DimensionType.METRIC, null) != null)) {
            MetricValueUtils.mergeMetric((Report) source);
        }
        for (ReportVerifyRule rule : checkDTO.getVerifyRules()) {
            // ORG dimensions are left out of the shared filter; the remaining rule dimensions are
            // added to each side's own dimension values.
            List<ReportVerifyRuleDimension> commonDims = Optional.ofNullable(rule.getDimensionList()).orElseGet(ArrayList::new)
                    .stream().filter(dim -> dim.getDimsionEnums() != DimensionType.ORG).collect(Collectors.toList());
            // 校验数
            List<ReportData> checkDataList = getRuleReportData(checkDTO, rule, rule.getCheckReportPeriodType());
            BigDecimal leftResult = calcValue(checkDataList, rule.getCheckDimensionValue(), commonDims, rule.getValueFormulaValue());
            // 被校验数：表内校验取本表数据，表间校验取被校验报表类型的数据
            List<ReportData> checkedDataList = rule.getCheckType() == ReportVerifyCheckTypeEnum.BETWEEN_TABLE
                    ? getRuleReportData(checkDTO, rule, rule.getCheckedReportPeriodType())
                    : checkDTO.getDataSource().getReportDataList();
            BigDecimal rightResult = calcValue(checkedDataList, rule.getCheckedDimensionValue(), commonDims, rule.getValuedFormulaValue());
            boolean pass = compare(leftResult, rightResult, rule.getFormulaType(), rule.getTolerance());
            logger.info("编报数据校验规则[{}]：校验数{}，被校验数{}，结果{}", rule.getNumber(), leftResult, rightResult, pass);
            // Passing rules are only logged; a failing rule gets a notice carrying both sums.
            if (pass) {
                continue;
            }
            notifyDTOList.add(buildNotify(checkDTO, rule, leftResult, rightResult));
        }
        return notifyDTOList;
    }

    /**
     * 规则取数的报表数据：报表类型与当前数据源一致（或未指定）时取当前数据源，否则加载同一编报主体下对应期间的报表数据
     */
    private List<ReportData> getRuleReportData(ReportRuleCheckDTO checkDTO, ReportVerifyRule rule, ReportPeriodType reportPeriodType) {
        ReportDataSource dataSource = checkDTO.getDataSource();
        // A null type or the current report type uses the rows already in the data source,
        // treating null as an empty list. Any other type needs a period of that type that covers
        // the current period.
        if (Objects.isNull(reportPeriodType) || Objects.equals(reportPeriodType.getReportPeriodId(), checkDTO.getReportTypeId())) {
            return Optional.ofNullable(dataSource.getReportDataList()).orElseGet(ArrayList::new);
        }
        Long periodId = getCoverPeriodId(checkDTO.getSystem(), checkDTO.getReportPeriodId(), reportPeriodType.getReportPeriodId());
        if (Objects.isNull(periodId)) {
            logger.info("编报数据校验规则[{}]：报表类型[{}]下没有覆盖当前期间的期间", rule.getNumber(), reportPeriodType.getName());
            return new ArrayList<>(0);
        }
        // The query is keyed by the current org and the covering period on the main table, so the
        // covering period decides which report's data is read.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportOrgId(checkDTO.getOrgId());
        queryObject.setReportPeriodId(periodId);
        queryObject.setMainTable(true);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
    }

    /**
     * 指定报表类型下覆盖当前期间开始日期的期间
     */
    private Long getCoverPeriodId(FundPlanSystem system, Long currentPeriodId, Long reportTypeId) {
        if (Objects.isNull(system) || Objects.isNull(currentPeriodId)) {
            return null;
        }
        // Every member of the period dimension is cast to PeriodMember, so any other member type
        // makes the cast fail.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodMembers = periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast).collect(Collectors.toList());
        PeriodMember currentPeriod = periodMembers.stream().filter(p -> Objects.equals(p.getId(), currentPeriodId))
                .findFirst().orElse(null);
        if (Objects.isNull(currentPeriod) || Objects.isNull(currentPeriod.getStartDate())) {
            return null;
        }
        // A candidate must be of the requested type and have both dates, starting on or before the
        // current start and ending on or after it; the first in member order is taken. Example:
        // for a monthly current period, the quarter whose range contains the month's first day is
        // chosen.
        return periodMembers.stream()
                .filter(p -> Objects.equals(p.getPeriodTypeId(), reportTypeId))
                .filter(p -> Objects.nonNull(p.getStartDate()) && Objects.nonNull(p.getEndDate()))
                .filter(p -> !p.getStartDate().after(currentPeriod.getStartDate()) && !p.getEndDate().before(currentPeriod.getStartDate()))
                .map(DimMember::getId)
                .findFirst().orElse(null);
    }

    /**
     * 满足维度值的数据按数值表达式取值后合计
     */
    private BigDecimal calcValue(List<ReportData> reportDataList, List<ReportVerifyRuleDimension> sideDims,
                                 List<ReportVerifyRuleDimension> commonDims, String formula) {
        // Empty data or an empty formula gives 0.
        if (EmptyUtil.isEmpty(reportDataList) || EmptyUtil.isEmpty(formula)) {
            return BigDecimal.ZERO;
        }
        // A new list is built, so adding commonDims leaves the rule's own dimension list
        // unchanged.
        List<ReportVerifyRuleDimension> dims = new ArrayList<>(Optional.ofNullable(sideDims).orElseGet(ArrayList::new));
        dims.addAll(commonDims);
        BigDecimal result = BigDecimal.ZERO;
        for (ReportData reportData : reportDataList) {
            if (!matchDims(reportData, dims)) {
                continue;
            }
            // Each matching row's formula value is added through its text form; a null result adds
            // nothing.
            Object value = MetricValueUtils.evalMetricValue(formula, reportData);
            if (Objects.nonNull(value)) {
                result = result.add(new BigDecimal(value.toString()));
            }
        }
        return result;
    }

    private boolean matchDims(ReportData reportData, List<ReportVerifyRuleDimension> dims) {
        // A dimension with no members imposes no condition. Otherwise the row must have a value
        // for that dimension id that equals one member id as text, so member 5 matches a value of
        // 5 or "5".
        for (ReportVerifyRuleDimension dim : dims) {
            if (EmptyUtil.isEmpty(dim.getMemberParams())) {
                continue;
            }
            Object dimVal = reportData.getDimValByDimensionId(dim.getDimensionId());
            if (Objects.isNull(dimVal)) {
                return false;
            }
            boolean match = dim.getMemberParams().stream()
                    .anyMatch(member -> Objects.equals(String.valueOf(member.getDimensionMemberId()), dimVal.toString()));
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按勾稽关系比较校验数与被校验数，容差范围内视为满足
     */
    private boolean compare(BigDecimal left, BigDecimal right, ReportVerifyDataRelTypeEnum relType, BigDecimal tolerance) {
        // Tolerance is used as an absolute value and defaults to 0, and a null relation type means
        // EQUAL. Example with left 100, right 103 and tolerance 5: EQUAL gives |-3| <= 5 and
        // passes, GREATER_THAN gives -3 + 5 = 2 > 0 and passes, and LESS_THAN gives -3 - 5 = -8 <
        // 0 and passes.
        BigDecimal tol = Objects.isNull(tolerance) ? BigDecimal.ZERO : tolerance.abs();
        BigDecimal diff = left.subtract(right);
        ReportVerifyDataRelTypeEnum type = Objects.isNull(relType) ? ReportVerifyDataRelTypeEnum.EQUAL : relType;
        switch (type) {
            case GREATER_THAN:
                return diff.add(tol).compareTo(BigDecimal.ZERO) > 0;
            case GREATER_EQUAL:
                return diff.add(tol).compareTo(BigDecimal.ZERO) >= 0;
            case LESS_THAN:
                return diff.subtract(tol).compareTo(BigDecimal.ZERO) < 0;
            case LESS_EQUAL:
                return diff.subtract(tol).compareTo(BigDecimal.ZERO) <= 0;
            case EQUAL:
            default:
                return diff.abs().compareTo(tol) <= 0;
        }
    }

    private ReportVerifyRuleNotifyDTO buildNotify(ReportRuleCheckDTO checkDTO, ReportVerifyRule rule,
                                                  BigDecimal leftResult, BigDecimal rightResult) {
        ReportVerifyRuleNotifyDTO notifyDTO = new ReportVerifyRuleNotifyDTO();
        notifyDTO.setPass(false);
        notifyDTO.setRuleId(rule.getId());
        notifyDTO.setCheckEffect(rule.getCheckEffect());
        notifyDTO.setLeftExpressResult(leftResult);
        notifyDTO.setRightExpressResult(rightResult);
        // The relation code falls back to EQUAL's code, the same default compare uses, and a null
        // expression prints as empty text.
        String relCode = Objects.isNull(rule.getFormulaType()) ? ReportVerifyDataRelTypeEnum.EQUAL.getCode() : rule.getFormulaType().getCode();
        notifyDTO.setCheckResult(String.format(ResManager.loadKDString("校验规则【%1$s】未通过：%2$s，校验数%3$s，被校验数%4$s，应满足“%5$s”",
                        "ReportRuleCheckService_0", "tmc-fpm-business"), rule.getName(),
                Optional.ofNullable(rule.getExpression()).orElse(""), leftResult.toPlainString(), rightResult.toPlainString(), relCode));
        // Only a Report data source supplies a report name.
        if (checkDTO.getDataSource() instanceof Report) {
            notifyDTO.setReportName(((Report) checkDTO.getDataSource()).getName());
        }
        notifyDTO.setReportNumber(checkDTO.getNumber());
        notifyDTO.setOrgName(checkDTO.getOrgName());
        notifyDTO.setPeriodName(checkDTO.getReportPeriodName());
        notifyDTO.setFromCommit(checkDTO.getFromCommit());
        notifyDTO.setBatchCommit(checkDTO.getBatchCommit());
        // Member ids for the notice come from both sides' dimension values, not from the rule's
        // shared dimensions.
        List<ReportVerifyRuleDimension> allDims = new ArrayList<>(8);
        Optional.ofNullable(rule.getCheckDimensionValue()).ifPresent(allDims::addAll);
        Optional.ofNullable(rule.getCheckedDimensionValue()).ifPresent(allDims::addAll);
        notifyDTO.setReportOrgDimensionId(getMemberIds(allDims, DimensionType.ORG));
        notifyDTO.setCurrencyDimensionId(getMemberIds(allDims, DimensionType.CURRENCY));
        notifyDTO.setSubjectDimensionId(getMemberIds(allDims, DimensionType.SUBJECTS));
        notifyDTO.setPeriodDimensionId(getMemberIds(allDims, DimensionType.PERIOD));
        notifyDTO.setSettlementTypeDimensionId(getMemberIds(allDims, DimensionType.SETTLEMENT_TYPE));
        notifyDTO.setCompanyDimensionId(getMemberIds(allDims, DimensionType.COMPANY));
        return notifyDTO;
    }

    private List<Long> getMemberIds(List<ReportVerifyRuleDimension> dims, DimensionType dimensionType) {
        // A LinkedHashSet drops repeated member ids while keeping first-seen order, and null ids
        // are skipped.
        Set<Long> memberIds = new LinkedHashSet<>(8);
        dims.stream().filter(dim -> dim.getDimsionEnums() == dimensionType && EmptyUtil.isNoEmpty(dim.getMemberParams()))
                .flatMap(dim -> dim.getMemberParams().stream())
                .map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                .filter(Objects::nonNull)
                .forEach(memberIds::add);
        return new ArrayList<>(memberIds);
    }
}

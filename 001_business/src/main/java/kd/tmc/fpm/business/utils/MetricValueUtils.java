/*
 * Reads, writes and computes the amount fields that metric members stand for, and reshapes report
 * rows between a merged form and a one-row-per-metric form. Each preset metric type maps to one
 * amount field on ReportData (plan, original plan, report plan, plan reference, actual, lock).
 * getMetricValue and the setMetricValue overloads pick that field by type, while evalMetricValue
 * and computeByExpress run a metric formula through FormulaEngine with those amounts bound as
 * variables. splitMetric expands rows into one row per metric loaded from fpm_member, and
 * mergeMetric folds such rows back into one row per combination of the other dimensions.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections4.MapUtils;

public class MetricValueUtils {
    /**
     * Used only by computeByExpress, to log the formula it runs and the result it gets.
     */
    private static Log logger = LogFactory.getLog(MetricValueUtils.class);

    public static void fillMetricValMap(ReportData reportData, Report report) {
        fillMetricValMap(reportData, report, false);
    }

    /**
     * Stores one value per metric id on the row through putMetricVal. In reference mode the
     * metrics are the reference positions of the template report types whose id equals the
     * report's period id. A metric with a formula in getValStr is evaluated against the row; any
     * other takes the amount field of its preset type. Otherwise every template metric takes its
     * type's field, and no formula is used. Returns without change when the report or its template
     * is empty.
     */
    public static void fillMetricValMap(ReportData reportData, Report report,boolean isReference) {
        if (EmptyUtil.isEmpty(report) || EmptyUtil.isEmpty(report.getTemplate())) {
            return;
        }

        ReportTemplate reportTemplate = report.getTemplate();
        if(isReference){
            // No null filter is applied to getReferencePosList here, unlike the query-result
            // overload.
            List<MetricMember> metrics = reportTemplate.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).map(TemplateReportType::getReferencePosList).flatMap(Collection::stream).collect(Collectors.toList());
            for (MetricMember metric : metrics) {
                String formula = metric.getValStr();
                if(EmptyUtil.isNoEmpty(formula)){
                    reportData.putMetricVal(metric.getId(), evalMetricValue(formula, reportData));
                }else{
                    reportData.putMetricVal(metric.getId(), getMetricValue(metric.getTemplateMetricType(), reportData));
                }
            }
        }else{
            List<TemplateMetric> metrics = reportTemplate.getMetrics();
            if (EmptyUtil.isEmpty(metrics)) {
                return;
            }

            for (TemplateMetric metric : metrics) {
                MetricMember metricMember = metric.getMetricMember();
                reportData.putMetricVal(metricMember.getId(), getMetricValue(metricMember.getTemplateMetricType(), reportData));
            }
        }

    }

    /**
     * The only entry that returns early on an empty template. The three-argument form reads the
     * template at once.
     */
    public static void fillMetricValMap(ReportDataQueryResult reportDataQueryResult, ReportTemplate reportTemplate) {
        if (EmptyUtil.isEmpty(reportTemplate)) {
            return;
        }
        fillMetricValMap(reportDataQueryResult, reportTemplate, Collections.emptyList());
    }

    /**
     * Builds an id-to-member map from the template metrics plus the reference positions of all
     * report types. On a duplicate id the first member wins, so a template metric shadows a
     * reference position with the same id. With metricIds given, only ids present in both the list
     * and the map are computed. Ids that match nothing are skipped. With no ids, only the template
     * metrics are computed and reference positions are left out. In both cases values come from
     * the preset type field, never from a formula.
     */
    public static void fillMetricValMap(ReportDataQueryResult reportDataQueryResult, ReportTemplate reportTemplate, List<Long> metricIds) {

        List<TemplateMetric> metrics = reportTemplate.getMetrics();
        if (EmptyUtil.isEmpty(metrics)) {
            return;
        }
        List<MetricMember> metricMemberList = metrics.stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
        if (EmptyUtil.isNoEmpty(reportTypeList)) {
            List<MetricMember> metricMemberRPList = reportTypeList.stream().
                    map(TemplateReportType::getReferencePosList).filter(Objects::nonNull).
                            flatMap(Collection::stream).collect(Collectors.toList());
            metricMemberList.addAll(metricMemberRPList);
        }
        Map<Long, MetricMember> metricMemberMap = metricMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        if (CollectionUtils.isEmpty(metricMemberMap)) {
            return;
        }
        List<MetricMember> metricMembers;
        if (EmptyUtil.isNoEmpty(metricIds)) {
            //获取需要计算的指标
            metricMembers = metricMemberMap.entrySet().stream().
                    filter(entry -> metricIds.contains(entry.getKey())).
                    map(Map.Entry::getValue).
                    collect(Collectors.toList());
        } else {
            metricMembers = metrics.stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
        }
        for (MetricMember metricMember : metricMembers) {
            // The query result is converted to a ReportData again for each metric, because
            // getMetricValue reads only ReportData.
            reportDataQueryResult.putMetricVal(metricMember.getId(), getMetricValue(metricMember.getTemplateMetricType(), convert(reportDataQueryResult)));
        }
    }

    /**
     * Returns the amount field that matches the preset type. A null type, or a type outside the
     * six amount types (CUSTOM, for example), gives BigDecimal.ZERO rather than null. The return
     * type is Object so callers can pass it straight to putMetricVal or setValue.
     */
    public static Object getMetricValue(TemplateMetricType type, ReportData reportData) {

        if (EmptyUtil.isEmpty(type)) {
            return BigDecimal.ZERO;
        };
        switch (type) {
            case PLANAMT:
                return reportData.getPlanAmt();
            case ORIGINALPLANAMT:
                return reportData.getOriginalPlanAmt();
            case REPORTPLANAMT:
                return reportData.getReportPlanAmt();
            case PLANREFERENCEAMT:
                return reportData.getPlanReferenceAmt();
            case ACTMAT:
                return reportData.getActAmt();
            case LOCKAMT:
                return reportData.getLockAmt();
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Copies the source row's single cell value (getBigDecimalValue) into the target field chosen
     * by type. mergeMetric relies on this to move a split row's value back into its merged row. A
     * null type or an unmatched type leaves the target unchanged.
     */
    public static void setMetricValue(TemplateMetricType type, ReportData sourceData, ReportData targetData) {
        if (type == null) {
            return;
        }
        switch (type) {
            case PLANAMT:
                targetData.setPlanAmt(sourceData.getBigDecimalValue());
                break;
            case ORIGINALPLANAMT:
                targetData.setOriginalPlanAmt(sourceData.getBigDecimalValue());
                break;
            case REPORTPLANAMT:
                targetData.setReportPlanAmt(sourceData.getBigDecimalValue());
                break;
            case PLANREFERENCEAMT:
                targetData.setPlanReferenceAmt(sourceData.getBigDecimalValue());
                break;
            case ACTMAT:
                targetData.setActAmt(sourceData.getBigDecimalValue());
                break;
            case LOCKAMT:
                targetData.setLockAmt(sourceData.getBigDecimalValue());
                break;
            default:
        }
    }

    /**
     * Writes the value into the field chosen by type on the query result. The value goes through
     * getValueIfNull first, and a null or unmatched type writes nothing.
     */
    public static void setMetricValue(TemplateMetricType type, ReportDataQueryResult sourceData, BigDecimal value) {
        if (type == null) {
            return;
        }
        value = CommonUtils.getValueIfNull(value);
        switch (type) {
            case PLANAMT:
                sourceData.setPlanAmt(value);
                break;
            case ORIGINALPLANAMT:
                sourceData.setOriginalPlanAmt(value);
                break;
            case REPORTPLANAMT:
                sourceData.setReportPlanAmt(value);
                break;
            case PLANREFERENCEAMT:
                sourceData.setPlanReferenceAmt(value);
                break;
            case ACTMAT:
                sourceData.setActAmt(value);
                break;
            case LOCKAMT:
                sourceData.setLockAmt(value);
                break;
            default:
        }
    }

    /**
     * Same mapping as the query-result overload, applied to a ReportData.
     */
    public static void setMetricValue(TemplateMetricType type, ReportData sourceData, BigDecimal value) {
        if (type == null) {
            return;
        }
        value = CommonUtils.getValueIfNull(value);
        switch (type) {
            case PLANAMT:
                sourceData.setPlanAmt(value);
                break;
            case ORIGINALPLANAMT:
                sourceData.setOriginalPlanAmt(value);
                break;
            case REPORTPLANAMT:
                sourceData.setReportPlanAmt(value);
                break;
            case PLANREFERENCEAMT:
                sourceData.setPlanReferenceAmt(value);
                break;
            case ACTMAT:
                sourceData.setActAmt(value);
                break;
            case LOCKAMT:
                sourceData.setLockAmt(value);
                break;
            default:
        }

    }

    /**
     * The formula is normalised before any variable is matched, so the contains checks below see
     * the same text that gets parsed. A variable is bound only when its enum string occurs in the
     * formula, and each is bound to the matching amount on the row. A failure in arithmetic or in
     * the formula engine gives zero. Any other throwable is rethrown as KDBizException carrying
     * only its message. A Double NaN or infinite result also becomes zero, and any other result
     * type is returned unchanged.
     */
    public static Object evalMetricValue(String formula, ReportData reportData) {
        //处理"--"
        formula = handleNum(formula);
        Expr expr = FormulaEngine.parseFormula(formula);
        Map<String, Object> variableMap = new HashMap<>(16);
        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            String formulaType = formulaTypeEnum.getValue();
            if (formula.contains(formulaType)) {
                BigDecimal value = BigDecimal.ZERO;
                switch (formulaTypeEnum) {
                    case PRE_QUOTA:
                        value = reportData.getLockAmt();
                        break;
                    case PLAN_QUOTA:
                        value = reportData.getPlanAmt();
                        break;
                    case ORIGIN_QUOTA:
                        value = reportData.getOriginalPlanAmt();
                        break;
                    case REPORT_QUOTA:
                        value = reportData.getReportPlanAmt();
                        break;
                    case EXECUTED_QUOTA:
                        value = reportData.getActAmt();
                        break;
                    case PLAN_TEM_QUOTA:
                        value = reportData.getPlanReferenceAmt();
                    default:
                        break;
                }
                // Entries whose case sets nothing keep the initial BigDecimal.ZERO, so every name
                // found in the formula gets a value.
                variableMap.put(formulaType, value);
            }
        }
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        //处理出现NaN值和出现Infinity
        if (result instanceof Double) {
            if (Double.isNaN((double) result)) {
                return BigDecimal.ZERO;
            } else if (Double.isInfinite((double) result)) {
                return BigDecimal.ZERO;
            }
        }
        return result;
    }

    /**
     * 处理计算公式"--"
     */
    public static String handleNum(String formula) {
        StringBuilder formulaBuilder = new StringBuilder();
        for (int i = 0; i < formula.length(); i++) {
            if (i > 0 && formula.charAt(i) == '-') {
                if (formula.charAt(i - 1) == '-') {
                    formulaBuilder.deleteCharAt(formulaBuilder.length() - 1);
                    formulaBuilder.append('+');
                    continue;
                } else if (formula.charAt(i - 1) == '+') {
                    formulaBuilder.deleteCharAt(formulaBuilder.length() - 1);
                    formulaBuilder.append('-');
                    continue;
                }
            }
            formulaBuilder.append(formula.charAt(i));
        }
        formula = formulaBuilder.toString();
        return formula;
    }


    /**
     * ReportHelper.convert works on lists, so the single result is wrapped and the first converted
     * row is taken.
     */
    private static ReportData convert(ReportDataQueryResult reportDataQueryResult) {
        return ReportHelper.convert(Collections.singletonList(reportDataQueryResult)).get(0);
    }

    /**
     * Scans all members of the system's main metric dimension and returns the first whose preset
     * type equals type, or null when none matches. Every member is cast to MetricMember, so the
     * dimension must hold only metric members.
     */
    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType type) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        Optional<MetricMember> first = metricDim.getAllDimMemberList().stream()
                .map(member -> ((MetricMember) member))
                .filter(metricMember -> metricMember.getTemplateMetricType() == type).findFirst();
        return first.orElse(null);
    }

    /**
     * 根据基础指标值，计算
     */
    public static BigDecimal computeByExpress(FundPlanSystem system, TemplateMetricType type, Map<TemplateMetricType, String> param) {
        return computeByExpress(MetricValueUtils.getMetricMember(system, type), param);
    }

    /**
     * Evaluates the member's formula, taking the variables from param as strings keyed by metric
     * type. Each formula variable found in the text is mapped through switchType. A missing entry
     * counts as "0", and a non-numeric string makes new BigDecimal throw before evaluation. A null
     * member gives zero. Engine failures are treated as in evalMetricValue. A non-null result is
     * rebuilt from its toString text, and a null result becomes zero.
     */
    public static BigDecimal computeByExpress(MetricMember metricMember, Map<TemplateMetricType, String> param) {
        if (metricMember == null) {
            return BigDecimal.ZERO;
        }
        String valStr = metricMember.getValStr();

        logger.info("MetricValueUtils.computeByExpress 执行公式：{}", valStr);

        Expr expr = FormulaEngine.parseFormula(valStr);
        Map<String, Object> variableMap = new HashMap<>(param.size());
        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            String formulaType = formulaTypeEnum.getValue();
            if (valStr.contains(formulaType)) {
                String value = param.getOrDefault(switchType(formulaTypeEnum), String.valueOf(BigDecimal.ZERO));
                variableMap.put(formulaType, new BigDecimal(value));
            }
        }

        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        logger.info("MetricValueUtils.computeByExpress 计算结果：{}", result);
        return result == null ? BigDecimal.ZERO : new BigDecimal(result.toString());
    }

    /**
     * Maps a formula variable to the metric type whose amount it reads. It is the inverse of the
     * switch in evalMetricValue. For example, PRE_QUOTA reads LOCKAMT. Anything unmatched maps to
     * CUSTOM.
     */
    public static TemplateMetricType switchType(ReportValueFormulaTypeEnum typeEnum) {
        switch (typeEnum) {
            case PRE_QUOTA:
                return TemplateMetricType.LOCKAMT;
            case PLAN_QUOTA:
                return TemplateMetricType.PLANAMT;
            case ORIGIN_QUOTA:
                return TemplateMetricType.ORIGINALPLANAMT;
            case REPORT_QUOTA:
                return TemplateMetricType.REPORTPLANAMT;
            case EXECUTED_QUOTA:
                return TemplateMetricType.ACTMAT;
            case PLAN_TEM_QUOTA:
                return TemplateMetricType.PLANREFERENCEAMT;
            default:
                return TemplateMetricType.CUSTOM;
        }
    }

    /**
     * Splits the report's rows over the fpm_member records with the given ids, loading only the
     * id, the preset type and the formula tag.
     */
    public static void splitMetric(Report report, List<Long> metricMemberIds) {
        DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id,metricpresettype,computeformulavalue_tag",
                new QFilter[]{new QFilter("id", "in", metricMemberIds)});
        splitMetric(report, metricDOS);
    }

    /**
     * Returns a new list instead of replacing the report's rows. The input list itself is not
     * modified.
     */
    public static List<ReportData> splitMetric(List<ReportData> reportDataList, ReportTemplate reportTemplate, List<Long> metricMemberIds) {
        DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id,metricpresettype,computeformulavalue_tag",
                new QFilter[]{new QFilter("id", "in", metricMemberIds)});
        return splitMetric(reportDataList, reportTemplate, metricDOS);
    }

    /**
     * Splits over every base metric member that belongs to the report's system.
     */
    public static void splitMetric(Report report) {
        QFilter qFilter = new QFilter("dimtype", "=", DimensionType.METRIC.getNumber());
        qFilter.and("bodysystem", "=", report.getSystemId());
        qFilter.and("metrictype", "=", MetricMemberTypeEnum.BASE.getValue());
        DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id,metricpresettype,computeformulavalue_tag", new QFilter[]{qFilter});
        splitMetric(report, metricDOS);
    }

    /**
     * 根据指标模板指标列表，裂度模板数据列表，每个元素的指标维度对应模板数据列表中指标维度中的基础指标对应具体值，其他维度相同
     */
    private static void splitMetric(Report report, DynamicObject[] metricDOS) {
        List<ReportData> reportDataList = report.getReportDataList();
        ReportTemplate reportTemplate = report.getTemplate();
        List<ReportData> newReportDataList = splitMetric(reportDataList, reportTemplate, metricDOS);
        report.setReportDataList(newReportDataList);
    }

    /**
     * Auxiliary rows (a non-empty auxiliary map or the isAuxiliaryInfo flag) pass through
     * unchanged. Each other row becomes one copy per metric record. For example, one row and three
     * base metrics give three rows, each with a single value. If metricDOS is empty, non-auxiliary
     * rows are dropped from the result entirely.
     */
    private static List<ReportData> splitMetric(List<ReportData> reportDataList, ReportTemplate reportTemplate, DynamicObject[] metricDOS) {
        List<ReportData> newReportDataList = new ArrayList<>();
        for (ReportData reportData : reportDataList) {
            if (MapUtils.isNotEmpty(reportData.getAuxiliaryValMap()) || reportData.isAuxiliaryInfo()) {
                newReportDataList.add(reportData);
            } else {
                for (DynamicObject metricDO : metricDOS) {
                    ReportData currReportData = new ReportData(reportData);
                    // The copy starts with all six amounts at zero, so a split row carries only
                    // its own cell value and not the source row's totals.
                    zeroReportDataAmt(currReportData);
                    // New lists are needed because the metric dimension is appended below.
                    // Appending to shared lists would alter the source row and every sibling copy.
                    currReportData.setDimList(new ArrayList<>(reportData.getDimList()));
                    currReportData.setDimValList(new ArrayList<>(reportData.getDimValList()));
                    newReportDataList.add(currReportData);

                    TemplateMetricType type = ITypeEnum.getByNumber(metricDO.getString("metricpresettype"), TemplateMetricType.class);
                    String formula = metricDO.getString("computeformulavalue_tag");
                    if (EmptyUtil.isNoEmpty(formula)) {
                        // Formula and type lookups read the original row, whose amounts are still
                        // intact, not the zeroed copy.
                        currReportData.setBigDecimalValueOrDefault(evalMetricValue(formula, reportData));
                    } else {
                        currReportData.setValue(MetricValueUtils.getMetricValue(type, reportData));
                    }

                    // The template's metric dimension and the member's primary key become this
                    // row's metric coordinate. mergeMetric later reads that coordinate back.
                    currReportData.getDimList().add(reportTemplate.getMetricTplDim());
                    currReportData.getDimValList().add(metricDO.getPkValue());

                    // Among the copies, only the plan-amount row keeps the source id and source id
                    // list. The others keep whatever the copy constructor gave them.
                    if (type == TemplateMetricType.PLANAMT) {
                        currReportData.setId(reportData.getId());
                        if (EmptyUtil.isNoEmpty(reportData.getSourceIdList())) {
                            currReportData.setSourceIdList(reportData.getSourceIdList());
                        }
                    }
                }
            }
        }
        return newReportDataList;
    }
    /**
     * Resets all six amount fields but leaves the row's own cell value and dimensions untouched.
     */
    private static void zeroReportDataAmt(ReportData reportData) {
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
    }
    /**
     * 根据指标模板指标列表，将模板数据列表按照其他维度分组，合并指标（指标值放入维度值为本次指标的对象中）
     *
     * @param report
     */
    public static void mergeMetric(Report report) {

        Map<List<Object>, List<ReportData>> collect = report.getReportDataList().stream().collect(Collectors.groupingBy(reportData -> Collections.singletonList(EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, t -> t.getDimType() != DimensionType.METRIC))));
        List<ReportData> newReportDataList = new ArrayList<>(collect.size());

        QFilter qFilter = new QFilter("dimtype", "=", DimensionType.METRIC.getNumber());
        qFilter.and("bodysystem", "=", report.getSystemId());
        qFilter.and("metrictype", "=", MetricMemberTypeEnum.BASE.getValue());
        DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id,metricpresettype,computeformulavalue_tag", new QFilter[]{qFilter});
        // Maps each base metric's primary key to its preset type number. Metric values not in this
        // map are ignored during the merge.
        Map<Object, String> metricPresetTypeMap = Arrays.stream(metricDOS).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getString("metricpresettype")));
        for (List<ReportData> rdList : collect.values()) {
            ReportData result = rdList.stream().filter(reportData -> reportData.getId() != null).findFirst().orElseGet(() -> rdList.get(0));
            boolean dirty = false;
            for (ReportData data : rdList) {
                if (data.isDirty() != null && data.isDirty()) {
                    dirty = true;
                }
                Object dimVal = data.getDimValByDimType(DimensionType.METRIC, null);
                // A row with no metric coordinate supplies its value to both the plan and the
                // original plan amounts.
                if (EmptyUtil.isEmpty(dimVal)) {
                    result.setPlanAmt(data.getBigDecimalValue());
                    result.setOriginalPlanAmt(data.getBigDecimalValue());
                    continue;
                }
                if (metricPresetTypeMap.containsKey(dimVal)) {
                    TemplateMetricType type = ITypeEnum.getByNumber(metricPresetTypeMap.get(dimVal), TemplateMetricType.class);
                    setMetricValue(type, data, result);
                    // The plan-amount row supplies the merged row's id and dimension lists, so the
                    // merged row keeps that row's coordinates, including its metric value.
                    if (type == TemplateMetricType.PLANAMT) {
                        result.setId(data.getId());
                        result.setDimValList(new ArrayList<>(data.getDimValList()));
                        result.setDimList(new ArrayList<>(data.getDimList()));
                    }
                }
            }
            result.setDirty(dirty);
            newReportDataList.add(result);
        }

        report.setReportDataList(newReportDataList);
    }

    /**
     * For each listed type, the change is the source's new amount minus its old amount. That
     * change is converted from the source amount unit to the target unit and added to the target.
     * For example, a plan amount moving from 100 to 150 adds 50 in converted units. Types outside
     * the six are skipped, and a type listed twice adds its change twice.
     */
    public static void updateSDKReportDataDiffAmt(List<TemplateMetricType> metricTypeList, ReportData targetData, BatchSaveSDKReportData sourceData) {
        for (TemplateMetricType metricType : metricTypeList) {
            switch (metricType) {
                case PLANAMT:
                    BigDecimal addAmt = sourceData.getPlanAmt().subtract(sourceData.getOldPlanAmt());
                    targetData.addPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                case ORIGINALPLANAMT:
                    addAmt = sourceData.getOriginalPlanAmt().subtract(sourceData.getOldOriginalPlanAmt());
                    targetData.addOriginalPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                case REPORTPLANAMT:
                    addAmt = sourceData.getReportPlanAmt().subtract(sourceData.getOldReportPlanAmt());
                    targetData.addReportPlanAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                case PLANREFERENCEAMT:
                    addAmt = sourceData.getPlanReferenceAmt().subtract(sourceData.getOldPlanReferenceAmt());
                    targetData.addPlanReferenceAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                case ACTMAT:
                    addAmt = sourceData.getActAmt().subtract(sourceData.getOldActAmt());
                    targetData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                case LOCKAMT:
                    addAmt = sourceData.getLockAmt().subtract(sourceData.getOldLockAmt());
                    targetData.addLockAmt(AmountUtil.convert(AmountUnitEnum.get(sourceData.getAmountUnit().getNumber()), AmountUnitEnum.get(targetData.getAmountUnit().getNumber()), addAmt));
                    continue;
                default:
                    continue;
            }
        }
    }
}

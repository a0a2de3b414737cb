/*
 * Helpers for report data: they turn query results into ReportData, decide whether a data row
 * holds only auxiliary information, check report data before saving, and find the highest used row
 * on each page of a detail report. checkReportData is the entry for the save checks. It first
 * requires each row's dimension and value lists to be the same size, then applies the
 * required-dimension rule to detail templates, and last the amount size limit through
 * checkReportDataAmt. Each check throws KDBizException on the first failure it finds.
 * TYPE_MAPPING_MAP is a public, mutable static map that links dimension type numbers to report
 * entry field names.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表帮助类：查询结果转报表数据、辅助信息判断、报表数据校验
 */
public class ReportHelper {

    /**
     * 金额字段可保存的最大整数位数（金额字段精度23位、小数10位）
     */
    private static final int AMOUNT_MAX_INTEGER_DIGITS = 13;

    /**
     * 维度类型(明细维度类型)编码 -> 报表分录上的字段名（不带分录前缀）
     * 主维度对应 maindimentry 上的字段，明细维度对应 detailentry 上的字段
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>(32);

    static {
        // Keys are the numbers of main dimension types, each mapped to its field on the main
        // dimension entry.
        TYPE_MAPPING_MAP.put(DimensionType.ORG.getNumber(), "orgmem");
        TYPE_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        TYPE_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), "periodmem");
        TYPE_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        TYPE_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), "companymem");
        TYPE_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");

        // Keys are the numbers of detail dimension types, mapped to detail entry fields. All keys
        // share one map, so a later put with an existing key replaces the earlier value.
        TYPE_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
        TYPE_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
        TYPE_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
        TYPE_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
        TYPE_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
        TYPE_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
        TYPE_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
        TYPE_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_7.getNumber(), "detailext7");
        TYPE_MAPPING_MAP.put(DetailDimType.EXTRA_8.getNumber(), "detailext8");
    }

    /**
     * 查询结果转换为报表数据
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> resultList) {
        // Null or empty input gives a new, empty, modifiable list, never null.
        if (EmptyUtil.isEmpty(resultList)) {
            return new ArrayList<>(0);
        }
        List<ReportData> reportDataList = new ArrayList<>(resultList.size());
        for (ReportDataQueryResult result : resultList) {
            // Each result converts one to one, so the output keeps the input order and size.
            reportDataList.add(convert(result));
        }
        return reportDataList;
    }

    private static ReportData convert(ReportDataQueryResult result) {
        ReportData reportData = new ReportData();
        reportData.setId(result.getId());
        reportData.setReportId(result.getReportId());
        reportData.setSystemId(result.getSystemId());
        // Dimension and value lists are copied into new lists, so changing the ReportData lists
        // does not change the query result's lists. A null list becomes an empty one.
        reportData.setDimList(result.getDimList() == null ? new ArrayList<>(0) : new ArrayList<>(result.getDimList()));
        reportData.setDimValList(result.getDimValList() == null ? new ArrayList<>(0) : new ArrayList<>(result.getDimValList()));
        reportData.setPlanAmt(result.getPlanAmt());
        reportData.setActAmt(result.getActAmt());
        reportData.setLockAmt(result.getLockAmt());
        reportData.setHoldActAmt(result.getHoldActAmt());
        reportData.setHoldLockAmt(result.getHoldLockAmt());
        reportData.setOffsetAmt(result.getOffsetAmt());
        reportData.setReportPlanAmt(result.getReportPlanAmt());
        reportData.setOriginalPlanAmt(result.getOriginalPlanAmt());
        reportData.setPlanReferenceAmt(result.getPlanReferenceAmt());
        reportData.setVersion(result.getVersion());
        reportData.setAmountUnit(result.getAmountUnit());
        reportData.setReportPeriodId(result.getReportPeriodId());
        reportData.setMainTable(result.isMainTable());
        reportData.setRow(result.getRow());
        reportData.setCol(result.getCol());
        reportData.setValue(result.getValue());
        // The source id list is set as given, not copied into a new list.
        reportData.setSourceIdList(result.getSourceIdList());
        reportData.setSmartGelFlag(result.getSmartGelFlag());
        reportData.setAuxiliaryInfo(result.isAuxiliaryInfo());
        // The auxiliary value map is copied only when present, so a null map on the result leaves
        // the ReportData's own default in place.
        if (result.getAuxiliaryValMap() != null) {
            reportData.setAuxiliaryValMap(new HashMap<>(result.getAuxiliaryValMap()));
        }
        reportData.putAllMetricVal(result.getMetricValMap());
        // 从库中查询出的数据与持久态一致
        reportData.setDirty(false);
        // Returns the row marked not dirty, so saving logic can tell loaded rows apart from edited
        // ones.
        return reportData;
    }

    /**
     * 是否辅助信息项：数据行的主维度少于模板中的主维度时，该行只承载辅助信息
     *
     * @param dimList        数据行已有值的维度
     * @param allTemplateDim 模板所有维度
     */
    public static boolean isAuxiliaryInfo(List<TemplateDim> dimList, List<TemplateDim> allTemplateDim) {
        // An empty or null template has no main dims, so no row can be auxiliary.
        if (EmptyUtil.isEmpty(allTemplateDim)) {
            return false;
        }
        // A null dim list counts as no dims, so it is auxiliary whenever the template has any
        // main-type dim.
        Set<Long> rowDimIdSet = dimList == null ? Collections.emptySet() : dimList.stream()
                .filter(Objects::nonNull)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // A row is auxiliary when any main-type template dim id is absent from its dims. Template
        // main dims {1, 2, 3} and row dims {1, 2} give true; row dims {1, 2, 3} give false.
        return allTemplateDim.stream()
                .filter(td -> td.getDimType() != null && td.getDimType().isMainDimensionType())
                .anyMatch(td -> !rowDimIdSet.contains(td.getDimensionId()));
    }

    /**
     * 校验报表数据金额：金额须在金额字段可保存的范围内
     */
    public static void checkReportDataAmt(Report report) {
        if (report == null || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        for (ReportData reportData : report.getReportDataList()) {
            // Eight amounts are checked on each row; null amounts are skipped below. The offset
            // amount is not among them.
            List<BigDecimal> amtList = new ArrayList<>(8);
            amtList.add(reportData.getPlanAmt());
            amtList.add(reportData.getOriginalPlanAmt());
            amtList.add(reportData.getReportPlanAmt());
            amtList.add(reportData.getPlanReferenceAmt());
            amtList.add(reportData.getActAmt());
            amtList.add(reportData.getLockAmt());
            amtList.add(reportData.getHoldActAmt());
            amtList.add(reportData.getHoldLockAmt());
            for (BigDecimal amt : amtList) {
                if (amt == null) {
                    continue;
                }
                // Integer digits are precision minus scale. 12345678901234.5 has precision 15 and
                // scale 1, giving 14, which is over 13 and throws. 1E+14 has precision 1 and scale
                // -14, giving 15. 0.001 gives -2 and passes.
                int integerDigits = amt.precision() - amt.scale();
                if (integerDigits > AMOUNT_MAX_INTEGER_DIGITS) {
                    // The first amount that is too large stops the check. Rows are 0-based, so one
                    // is added to show a 1-based row number.
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "【%1$s】第%2$s行数据金额%3$s超出金额可保存的范围。", "ReportHelper_0", "tmc-fpm-business"),
                            report.getName(), reportData.getRow() + 1, amt.toPlainString()));
                }
            }
        }
    }

    /**
     * 保存前校验报表数据：维度与维度值一一对应、金额在可保存范围内，明细表的必录维度已录入
     */
    public static void checkReportData(Report report, FundPlanSystem system) {
        // A null report or one without data passes, as it also does in checkReportDataAmt.
        if (report == null || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        for (ReportData reportData : report.getReportDataList()) {
            // A null list counts as size 0, so one null list and one empty list pass, while a null
            // list next to a filled one fails.
            int dimSize = reportData.getDimList() == null ? 0 : reportData.getDimList().size();
            int dimValSize = reportData.getDimValList() == null ? 0 : reportData.getDimValList().size();
            if (dimSize != dimValSize) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "【%1$s】第%2$s行数据维度信息异常，维度与维度值不一致。", "ReportHelper_1", "tmc-fpm-business"),
                        report.getName(), reportData.getRow() + 1));
            }
        }
        // Only detail templates get the required-dimension check, and it runs only after every row
        // passed the size check, because it indexes values by the dims' positions.
        if (report.getTemplate() != null && report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            checkDetailReportData(system, report, report.getReportDataList());
        }
        // The amount check runs last, so the first failing rule decides which error is thrown.
        checkReportDataAmt(report);
    }

    /**
     * 校验明细表数据：一行中存在已录入的列维度值时，可见的必录维度必须录入
     *
     * @param system       体系
     * @param detailReport 明细报表
     * @param reportDataList 待校验的明细数据
     */
    public static void checkDetailReportData(FundPlanSystem system, Report detailReport, List<? extends ReportData> reportDataList) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Maps system dimensions by id, keeping the first on duplicates. The system must be
        // non-null once any data is passed in.
        Map<Long, Dimension> systemDimMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // Auxiliary rows are left out, and cells are grouped by row number. The map's iteration
        // order is not row order, so with several bad rows which one is reported is not fixed.
        Map<Integer, List<ReportData>> rowDataMap = reportDataList.stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.groupingBy(ReportData::getRow));
        for (Map.Entry<Integer, List<ReportData>> entry : rowDataMap.entrySet()) {
            // 同一行的维度值相同，取第一个单元格
            ReportData reportData = entry.getValue().get(0);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // Only unexpanded column dims are checked, in sequence order, so a value's position in
            // colDimValList matches its dim in colDimList.
            List<TemplateDim> colDimList = dimList.stream()
                    .filter(item -> DimLocation.COL == item.getLocation() && !item.isExpand())
                    .sorted(Comparator.comparingInt(TemplateDim::getSequence))
                    .collect(Collectors.toList());
            List<Object> colDimValList = new ArrayList<>(colDimList.size());
            for (TemplateDim templateDim : colDimList) {
                // indexOf finds the first dim equal to this one, and its value sits at the same
                // index in dimValList.
                colDimValList.add(dimValList.get(dimList.indexOf(templateDim)));
            }
            boolean haveAnyDimVal = colDimValList.stream()
                    .anyMatch(item -> item != null && StringUtils.isNotEmpty(item.toString()));
            // A row whose column values are all null or empty is treated as blank and skipped, so
            // fully empty rows are allowed.
            if (!haveAnyDimVal) {
                continue;
            }
            for (int i = 0; i < colDimList.size(); i++) {
                TemplateDim templateDim = colDimList.get(i);
                Dimension dimension = systemDimMap.get(templateDim.getDimensionId());
                // A dim is required only when it is known to the system, marked must-input and
                // visible in the template.
                if (dimension == null || !dimension.isMustInput() || !templateDim.isVisible()) {
                    continue;
                }
                Object val = colDimValList.get(i);
                boolean empty;
                // For amount members only null counts as missing, so 0 is a valid entry.
                if (dimension.getMemberType() == MemberType.AMOUNT) {
                    empty = val == null;
                } else {
                    // For other members null, a Long 0 or an empty string counts as missing. A
                    // base data value of 0L therefore fails a required dim.
                    empty = val == null || val.equals(0L) || (val instanceof String && StringUtils.isEmpty((String) val));
                }
                if (empty) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "【%1$s】第%2$s行%3$s必录，请先录入数据。", "ReportHelper_2", "tmc-fpm-business"),
                            detailReport.getName(), reportData.getRow() + 1, dimension.getName()));
                }
            }
        }
    }

    /**
     * 明细表：页面维度及每一页已有数据的最大行号
     *
     * @return left: 页面维度ID列表; right: 页面维度值(以#连接) -> 该页数据的最大行号
     */
    public static Pair<List<Long>, Map<String, Integer>> getDetailReportPageDimListAndDataMaxRowMap(Report report,
                                                                                                ReportTemplate template,
                                                                                                FundPlanSystem system) {
        // Page dim ids keep template order, and that order also fixes the order of values in each
        // page key.
        List<Long> pageDimIdList = template.getPageDimList().stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        Map<String, Integer> pageDataMaxRowMap = new HashMap<>(16);
        List<ReportData> reportDataList = report.getReportDataList();
        // With no data, the page dims come back with an empty row map.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return Pair.of(pageDimIdList, pageDataMaxRowMap);
        }
        Set<Long> pageDimIdSet = new HashSet<>(pageDimIdList);
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            // Rows that do not carry every page dim are skipped, since no full page key can be
            // built for them.
            if (dimList == null || !dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet()).containsAll(pageDimIdSet)) {
                continue;
            }
            // The key joins the row's page dim values with "#", and String.valueOf turns a null
            // value into "null". Values 100 and 200 give "100#200".
            String pageKey = pageDimIdList.stream()
                    .map(reportData::getDimValByDimensionId)
                    .map(String::valueOf)
                    .collect(Collectors.joining("#"));
            // Keeps the largest row number seen for each page key. Rows 3, 7 and 5 on one page
            // leave 7.
            pageDataMaxRowMap.merge(pageKey, reportData.getRow(), Math::max);
        }
        return Pair.of(pageDimIdList, pageDataMaxRowMap);
    }
}

/*
 * Adds zero-valued total rows at the top of the data area of detail-template reports. execute
 * returns early unless the template is DETAIL and has at least one column dimension flagged as a
 * total row; it then runs buildTotalRow on each calc model, or on the template model when there
 * are none. buildTotalRow takes the bottom header cells, builds one total row, or one per currency
 * member when currency is an unexpanded column dimension, and pushes the existing data rows down
 * by that count. createNewReportCalcVal fills each total cell, and dimMemberMap supplies member
 * names and metric data types.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class DetailTotalRowBuildAction implements IReportDataProcessAction {

    private FundPlanSystem system;
    private ReportDataSource report;
    /**
     * Member id to member over every main dimension of the system, built once in the constructor;
     * on a duplicate id the first member wins because of the (a, b) -> a merge.
     */
    private Map<Object, DimMember> dimMemberMap;
    /**
     * Set once report data rows have been shifted, so statistic templates with several calc models
     * shift the report's data list only once per execute call.
     */
    private boolean reportDataShifted;

    public DetailTotalRowBuildAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Reset on each call so a reused instance shifts report data again for the new model.
        this.reportDataShifted = false;
        if (this.report.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        ReportTemplate template = this.report.getTemplate();
        // Counts column dimensions flagged as total rows; zero means the template gets no total
        // row at all.
        long totalColCount = template.getColDimList().stream().filter(TemplateDim::isTotalRow).count();
        if (totalColCount < 1) {
            return;
        }
        if (CollectionUtils.isEmpty(reportModel.getReportCalcModelList())) {
            buildTotalRow(reportModel.getTemplateModel());
        } else {
            for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
                buildTotalRow(reportCalcModel);
            }
        }
    }


    /**
     * 职责，生成合计行数据
     * 合计行数据包含 列成员平铺列上合计的数据; 原本币和所有币合计的数据;
     */
    private void buildTotalRow(ReportCalcModel reportCalcModel) {
        // Header cells serve as column leaves: rowStartIndex is the deepest header row, and only
        // cells one column wide whose row span ends on that row are kept. For example, with
        // headers on rows 0 and 1, a leaf spanning rows 0–1 is kept and a two-column group cell on
        // row 0 is dropped. Each kept leaf yields one total cell in the same column. The .get() on
        // the max throws when the model has no column header cells.
        ReportTemplate template = this.report.getTemplate();
        // 需要合计的列 维度上套此次列模板后有平铺/合计的维度
        List<Long> needTotalColDimList = template.getColDimList()
                .stream().filter(templateDim -> templateDim.isExpand() || templateDim.isTotalRow())
                .map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // 获取列模板设置下，列维度最大行号
        Integer rowStartIndex = reportCalcModel.getColDimValList()
                .stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // 获取合计行需要的列模板设置下的ReportCalcVal数据
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList()
                .stream()
                              .filter(reportCalcVal -> reportCalcVal.getColSpan() == 1
                && reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 == rowStartIndex)
                              .collect(Collectors.toList());
        // 列模板结束的数据行，根据列维构造的每列上的结束行不一样, 所以这里取的是最底下的行位置
        int colRow = colDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow))
                .map(ReportCalcVal::getRow).orElse(0);
        // 构建的合计行数据
        List<ReportCalcVal> totalRowRCVList = new ArrayList<>(colDimValList.size());
        //合计行位于所有数据行的第一行
        int countOfRow = 0;
        // Only the first currency column dimension is used to decide how many total rows are
        // built.
        Optional<TemplateDim> currencyOptional = template.getColDimList()
                .stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        if (currencyOptional.isPresent()) {
            TemplateDim currencyDim = currencyOptional.get();
            // An expanded currency is added to the totaled dimensions, so its per-currency columns
            // also get zero totals, and a single row is placed just below the header.
            if (currencyDim.isExpand()) {
                needTotalColDimList.add(currencyDim.getDimensionId());
                totalRowRCVList.addAll(rowHandleForCurrencyExpand(colDimValList, needTotalColDimList, colRow + 1));
                countOfRow++;
            } else {
                // One total row per currency member in scope, with row i at colRow + 1 + i. For
                // example, three currencies with colRow 2 give rows 3, 4 and 5 and countOfRow 3.
                for (int i = 0; i < currencyDim.getMemberScope().size(); i++) {
                    // 每个币别成员生成一行合计行
                    Long currMem = currencyDim.getMemberScope().get(i);
                    totalRowRCVList.addAll(rowHandleForCurrencyNotExpand(colDimValList, needTotalColDimList, currencyDim, i + colRow + 1, currMem));
                    countOfRow++;
                }
            }
        } else {
            // Without a currency column there is a single total row.
            totalRowRCVList.addAll(rowHandleForCurrencyExpand(colDimValList, needTotalColDimList, colRow + 1));
            countOfRow++;
        }
        // 真实的数据数据行需要加上合计行才行
        int offset = countOfRow;
        // Existing data cells move down by the number of total rows so the totals take the first
        // data rows. For example, with two total rows a data cell on row 3 moves to row 5. Only
        // then are the total cells appended.
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        dataValList.forEach(r -> r.setRow(r.getRow() + offset));
        dataValList.addAll(totalRowRCVList);
        // Statistic templates also shift the report's data list. When any column dimension is
        // expanded the shift is one row larger than the number of total rows.
        if (template.getTemplateUse().isStatistic() && !this.reportDataShifted) {
            this.reportDataShifted = true;
            Optional<TemplateDim> hasExpand = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
            if (hasExpand.isPresent()) {
                report.getReportDataList().forEach(r -> r.setRow(r.getRow() + offset + 1));
            } else {
                report.getReportDataList().forEach(r -> r.setRow(r.getRow() + offset));
            }
        }

    }

    /**
     * Builds one total row for the currency member currMem, with one cell per leaf column.
     */
    private List<ReportCalcVal> rowHandleForCurrencyNotExpand(List<ReportCalcVal> colDimValList, List<Long> needTotalColDimList, TemplateDim currencyDim, int rowIdx, Long currMem) {
        List<ReportCalcVal> result = new ArrayList<>(colDimValList.size());
        for (ReportCalcVal reportCalcVal : colDimValList) {
            ReportCalcVal totalRcv = createNewReportCalcVal(reportCalcVal, rowIdx, needTotalColDimList, currencyDim, currMem);
            result.add(totalRcv);
        }
        return result;
    }

    /**
     * Passes no currency, so createNewReportCalcVal never takes its currency-text branch for this
     * row.
     */
    private List<ReportCalcVal> rowHandleForCurrencyExpand(List<ReportCalcVal> colDimValList, List<Long> needTotalColDimList, int rowIdx) {
        List<ReportCalcVal> result = new ArrayList<>(colDimValList.size());
        for (ReportCalcVal reportCalcVal : colDimValList) {
            ReportCalcVal totalRcv = createNewReportCalcVal(reportCalcVal, rowIdx, needTotalColDimList, null, null);
            result.add(totalRcv);
        }
        return result;
    }

    /**
     * Branches are checked in order: a totaled dimension gives a zero summary data cell, the
     * currency column gives the member's name as text, and any other column stays blank with the
     * leaf's value type. Every result is one row by one column, disabled, not a remark, and
     * coloured as a total column.
     */
    private ReportCalcVal createNewReportCalcVal(ReportCalcVal colRcv, int rowIdx, List<Long> needTotalColDimList, TemplateDim currencyDim, Long currMem) {
        ReportCalcVal totalRcv = new ReportCalcVal();
        totalRcv.setCol(colRcv.getCol());
        totalRcv.setRow(rowIdx);
        totalRcv.setRowSpan(1);
        totalRcv.setColSpan(1);
        // This flag tells formula processing that the total sits over a little-summary column,
        // which needs its own sum formula.
        if (colRcv.isSummary()) {
            totalRcv.setTotalSummaryOfLittleSummary(true);
        }
        // 需要合计的列维直接生成合计单元格
        // 指标维度中百分比成员使用百分比类型，其余按金额类型
        Dimension currentDimension = this.system.getMainDimensionByDimensionId(colRcv.getDimensionId());
        if (needTotalColDimList.contains(colRcv.getDimensionId())) {
            ReportValueType type = new ReportValueType();
            // Percent metric members give a PERCENT cell and everything else gives AMOUNT.
            if (isMetricAmount(currentDimension, colRcv.getValue())) {
                type.setReportCellType(ReportCellType.AMOUNT);
            } else {
                type.setReportCellType(ReportCellType.PERCENT);
            }
            // 合计行的初始值为0
            totalRcv.setValue(BigDecimal.ZERO);
            totalRcv.setDisplayVal(totalRcv.getValue().toString());
            totalRcv.setValueType(type);
            totalRcv.setSummary(true);
            totalRcv.setDataCell(true);
            totalRcv.setTotalSummary(true);
        } else if (currencyDim != null && colRcv.getDimensionId().equals(currencyDim.getDimensionId())) {
            ReportValueType type = new ReportValueType();
            // 币别字段为文本类型
            type.setReportCellType(ReportCellType.TEXT);
            // The member name is looked up in dimMemberMap; a currency id missing there makes
            // getName throw.
            DimMember dimMember = this.dimMemberMap.get(currMem);
            totalRcv.setDisplayVal(dimMember.getName());
            totalRcv.setValue(currMem);
            totalRcv.setDimensionId(currencyDim.getDimensionId());
            totalRcv.setDimensionName(currencyDim.getDimensionName());
            totalRcv.setValueType(type);
        } else {
            // 其余全为空
            totalRcv.setDisplayVal("");
            totalRcv.setValueType(colRcv.getValueType());
        }
        totalRcv.setEnable(false);
        totalRcv.setRemarkCell(false);
        totalRcv.setSpecialColor(SpecialColorEnum.TOTAL_COLUMN_COLOR);
        totalRcv.setDisplayType(DisplayTypeEnum.NORMAR);
        return totalRcv;
    }

    /**
     * Non-metric dimensions always count as amounts. For a metric dimension, a member missing from
     * the map or typed PERCENT returns false, and any other data type returns true.
     */
    private boolean isMetricAmount(Dimension currentDimension, Object memberId) {
        if (!currentDimension.getDimType().isMetric()) {
            return true;
        }
        MetricMember dimMember = (MetricMember) this.dimMemberMap.get(memberId);
        if (dimMember == null) {
            return false;
        }
        if (dimMember.getDataType() == TemplateMetricDataType.PERCENT) {
            return false;
        }
        return true;
    }

}

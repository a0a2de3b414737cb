/*
 * Variant of the structure build used where users enter data: only the number of detail lines
 * changes. The count is padded to the template's line count and extended to the highest data row,
 * so existing rows keep their row numbers and empty lines remain for input. Page selection and
 * fixed-table cells are inherited unchanged.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 按行拆分的报表结构构建（编制、引入、模板导出等可录入的场景）：
 * 明细表按数据所在的行号拆分行，数据行从表头及合计行之后开始，行数补足到模板的最大行数，
 * 使已有数据落在其原有行上并留出可录入的空行。固定表与 ReportStructBuildAction 相同。
 */
public class ReportStructSplitBuildAction extends ReportStructBuildAction {

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        super(system, report, pageDimS);
    }

    public ReportStructSplitBuildAction(FundPlanSystem system, ReportDataSource report, Integer pageIndex) {
        super(system, report, pageIndex);
    }

    /**
     * 行数：模板最大行数与本页数据最大行号所需行数中的较大者，至少一行
     */
    @Override
    protected int getDetailLineCount(ReportCalcModel calcModel, ReportTemplate template, List<ReportData> pageDataList) {
        // 数据行号已含合计行，第一行数据位于表头和合计行之后
        int firstDataRow = calcModel.getRowOffset() + template.getTotalRow();
        // With no page data, the maximum falls back to the row just before the first data row, so
        // the data line count becomes 0.
        int maxDataRow = pageDataList.stream().mapToInt(ReportData::getRow).max().orElse(firstDataRow - 1);
        int dataLineCount = maxDataRow - firstDataRow + 1;
        // Example: row offset 2 and total row 1 put the first data row at 3; a highest data row of
        // 7 needs 5 lines, and a template line count of 10 then gives 10 lines.
        return Math.max(Math.max(template.getMaxLineCount(), dataLineCount), 1);
    }
}

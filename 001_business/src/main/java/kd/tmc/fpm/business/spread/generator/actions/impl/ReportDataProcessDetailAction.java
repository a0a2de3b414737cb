/*
 * Fills detail-table cells for each page of the report model. For every page, the report's data
 * rows whose dimension values include all of the page's members are grouped into lines. These
 * lines are renumbered onto the table's non-summary rows in order. When data lines outnumber those
 * rows, blank rows cloned from the last detail row are added. A detail strategy then moves the
 * data into the cells. Alignment changes the shared report data rows and the page's cell list, and
 * it runs before that page's transfer.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.DetailReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataGetValService;
import kd.tmc.fpm.business.spread.generator.actions.service.SumReportDataGetValService;

/**
 * 明细表取数（分析、汇总等展示场景）：
 * 先把本页的数据行依次对应到表格的明细行上（行不够时按已有明细行补充），再按明细表策略把数据填入单元格，
 * 指标列按指标类型取对应金额。
 */
public class ReportDataProcessDetailAction implements IReportDataProcessAction {

    protected ReportDataSource report;
    protected FundPlanSystem system;

    public ReportDataProcessDetailAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Summary plan reports read amounts through the summary-specific service, and one service
        // instance is shared by all pages.
        ReportDataGetValService getValService = report instanceof SumPlanReport ? new SumReportDataGetValService() : new ReportDataGetValService();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            alignDetailLines(reportCalcModel);
            new DetailReportDataToCalcValStrategy(system, getValService).transfer(report, reportCalcModel);
        }
    }

    /**
     * 明细行的分组键，同一键的数据在同一行
     */
    protected Object getLineKey(ReportData reportData) {
        // Subclasses can override this to merge data into lines by another key. The default keeps
        // one line per source row.
        return reportData.getRow();
    }

    /**
     * 把本页数据按行分组，依次放到表格的明细行上（数据的行号改为表格行号），明细行不足时复制最后一个明细行补足
     */
    protected void alignDetailLines(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> lineCells = reportCalcModel.getDataValList().stream()
                .filter(cell -> !cell.isSummary())
                .collect(Collectors.toList());
        // With no detail cells there is no row to copy, and with no data there is nothing to
        // place.
        if (lineCells.isEmpty() || report.getReportDataList() == null) {
            return;
        }
        // These are the page member values a data row must all carry. An empty page list lets
        // every data row through.
        List<Object> pageMemberList = reportCalcModel.getPageDimValList().stream()
                .map(ReportCalcVal::getValue).collect(Collectors.toList());
        // 按原行号排序后分组，保持数据原有的先后顺序
        Map<Object, List<ReportData>> lineDataMap = report.getReportDataList().stream()
                .filter(Objects::nonNull)
                .filter(reportData -> !reportData.isAuxiliaryInfo())
                .filter(reportData -> reportData.getDimValList() != null && reportData.getDimValList().containsAll(pageMemberList))
                .sorted(Comparator.comparingInt(ReportData::getRow))
                .collect(Collectors.groupingBy(this::getLineKey, LinkedHashMap::new, Collectors.toList()));
        // No data belongs to this page, so the rows stay as they are and the row cache is left
        // untouched.
        if (lineDataMap.isEmpty()) {
            return;
        }
        Map<Integer, List<ReportCalcVal>> rowCellMap = lineCells.stream()
                .collect(Collectors.groupingBy(ReportCalcVal::getRow, HashMap::new, Collectors.toList()));
        List<Integer> lineRows = rowCellMap.keySet().stream().sorted().collect(Collectors.toList());
        // The highest detail row is both the template for added lines and the base for their row
        // numbers.
        int lastRow = lineRows.get(lineRows.size() - 1);
        List<ReportCalcVal> lastLine = rowCellMap.get(lastRow);
        int lineIndex = 0;
        for (List<ReportData> lineDataList : lineDataMap.values()) {
            int row;
            // Example: with detail rows 5 and 6, data lines from source rows 10, 12 and 15 map to
            // rows 5 and 6, plus a new row 7 copied from row 6.
            if (lineIndex < lineRows.size()) {
                row = lineRows.get(lineIndex);
            } else {
                row = ++lastRow;
                List<ReportCalcVal> newLine = new ArrayList<>(lastLine.size());
                for (ReportCalcVal templateCell : lastLine) {
                    newLine.add(copyEmptyCell(templateCell, row));
                }
                reportCalcModel.getDataValList().addAll(newLine);
            }
            for (ReportData reportData : lineDataList) {
                reportData.setRow(row);
            }
            lineIndex++;
        }
        // 新增了单元格，按行分组的缓存需要重建
        reportCalcModel.setDetailReportCalcValGroupByRow(null);
    }

    private ReportCalcVal copyEmptyCell(ReportCalcVal templateCell, int row) {
        // The copy gets its own value type carrying the template's cell type and value, rather
        // than the template's instance. It is emptied of value, display text, data id, sources and
        // formula.
        ReportCalcVal cell = templateCell.clone();
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(templateCell.getValueType().getReportCellType());
        valueType.setValue(templateCell.getValueType().getValue());
        cell.setValueType(valueType);
        cell.setRow(row);
        cell.setValue(null);
        cell.setDisplayVal(null);
        cell.setDataId(null);
        cell.setSourceIdList(null);
        cell.setFormula(null);
        return cell;
    }
}

/*
 * Carries the state of one report import pass: the report and system being filled, the sheet being
 * read with its matching calculation model, and, for detail sheets, the header height, data column
 * range, base data columns and the row numbers holding data. Callers fill it through setters step
 * by step; nothing is computed here and no setter checks its input.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 报表引入数据时的上下文：当前报表、体系、正在引入的sheet页及其计算模型，以及明细表的列头高度、数据列范围、基础资料列和有效数据行
 */
public class ImportDataContext {

    private Report report;

    private FundPlanSystem system;

    /**
     * 当前引入的sheet页
     */
    private Sheet sheet;

    /**
     * 与sheet页对应的报表计算模型
     */
    private ReportCalcModel reportCalcModel;

    /**
     * 明细表列头高度
     */
    private int colHeight;

    /**
     * 明细表数据列范围（起始列, 结束列）
     */
    private Tuple<Integer, Integer> dataColRange;

    /**
     * 明细表中的基础资料列（维度id）
     */
    private Set<Long> baseDataSet;

    /**
     * 明细表中有数据的行号
     */
    private List<Integer> validLines;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * sheet and reportCalcModel are set separately and nothing keeps them matched, so both must be
     * replaced together when moving to another sheet.
     */
    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public ReportCalcModel getReportCalcModel() {
        return reportCalcModel;
    }

    public void setReportCalcModel(ReportCalcModel reportCalcModel) {
        this.reportCalcModel = reportCalcModel;
    }

    public int getColHeight() {
        return colHeight;
    }

    /**
     * colHeight is a primitive int, so a context whose height was never set reports 0.
     */
    public void setColHeight(int colHeight) {
        this.colHeight = colHeight;
    }

    public void setDataColRange(Tuple<Integer, Integer> dataColRange) {
        this.dataColRange = dataColRange;
    }

    public Set<Long> getBaseDataSet() {
        return baseDataSet;
    }

    /**
     * The caller's set itself is kept, so later changes to that set show through here; the same
     * holds for validLines.
     */
    public void setBaseDataSet(Set<Long> baseDataSet) {
        this.baseDataSet = baseDataSet;
    }

    public List<Integer> getValidLines() {
        return validLines;
    }

    public void setValidLines(List<Integer> validLines) {
        this.validLines = validLines;
    }
}

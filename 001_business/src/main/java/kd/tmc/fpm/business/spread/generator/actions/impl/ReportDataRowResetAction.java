/*
 * Shifts the row numbers of a non-fixed report's data down so they start below the column-header
 * rows of the calculation model. Fixed templates are left untouched. The shift only happens when
 * the column dimensions include a BD_NAME value and no template dimension is expandable. The
 * report id is recorded in a set, so data rows are moved at most once per run, even when several
 * calculation models qualify.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 重置报表行号
 *
 */
public class ReportDataRowResetAction implements IReportDataProcessAction {
    private ReportDataSource report;

    public ReportDataRowResetAction(ReportDataSource report){
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Guards against applying the offset once per calculation model, which would push the same
        // rows down again and again.
        Set<Long> resetFlagSet = new HashSet<>(10);
        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();
        for(ReportCalcModel reportCalcModel : reportCalcModelList){
            // 固定模板不处理
            if(templateType == TemplateType.FIXED) {
                continue;
            }
            // 判断列维度中是否有 BD_NAME
            Optional<ReportCalcVal> find = reportCalcModel.getColDimValList().stream().filter(reportCalcVal -> "BD_NAME".equals(reportCalcVal.getDimensionName())).findFirst();
            // 判断是否有扩展数据
            Optional<TemplateDim> expandDim = template.getAllTemplateDim().stream().filter(TemplateDim::isExpand).findFirst();
            // The template checks do not depend on the loop variable, so they give the same result
            // for every calculation model.
            if(find.isPresent()  && !expandDim.isPresent()) {
                // Requires the data source to actually be a `Report`, or the cast throws
                // ClassCastException.
                Long reportId = ((Report)report).getId();
                if(resetFlagSet.add(reportId)){
                    // The max row is taken over named column values, plus one when that row holds
                    // BD_NAME or BD_NUMBER. The reverse name sort decides ties, since max keeps
                    // the first of equal rows. Example: BD_NAME and BD_NUMBER both at row 2 picks
                    // BD_NUMBER, giving maxRow 3. With no named values, maxRow is 0.
                    int maxRow = reportCalcModel.getColDimValList().stream().filter(reportCalcVal -> reportCalcVal.getDimensionName() != null)
                            .sorted(Comparator.comparing(ReportCalcVal::getDimensionName).reversed())
                            .max(Comparator.comparing(ReportCalcVal::getRow))
                            .map(reportCalcVal -> "BD_NAME".equals(reportCalcVal.getDimensionName())
                                    || "BD_NUMBER".equals(reportCalcVal.getDimensionName())
                                    ? reportCalcVal.getRow() + 1 : reportCalcVal.getRow())
                            .orElse(0);
                    // Adds maxRow minus one to each row. So maxRow 3 moves row 0 to row 2, while
                    // maxRow 0 moves every row up by one.
                    report.getReportDataList().forEach(reportData -> reportData.setRow(reportData.getRow() + maxRow - 1));
                }
            }
        }
    }
}

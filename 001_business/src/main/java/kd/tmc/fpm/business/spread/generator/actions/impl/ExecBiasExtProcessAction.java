/*
 * Disables editing on every data cell in every calc model of the report, leaving remark cells
 * editable.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

public class ExecBiasExtProcessAction implements IReportDataProcessAction {

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Only the enable flag changes; cell values, rows and formulas stay as they were.
            dataValList.forEach(item -> {
                //备注数据单元格不禁用
                if (!item.isRemarkCell()) {
                    item.setEnable(false);
                }
            });
        }
    }
}

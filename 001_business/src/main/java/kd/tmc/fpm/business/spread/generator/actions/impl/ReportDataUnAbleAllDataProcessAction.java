/*
 * Marks every data value of every calculation model in the report model as disabled. Dimension
 * values are not touched, and models with empty data lists are simply skipped.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 将报表计算模型下的数据全部置为不可用
 *
 */
public class ReportDataUnAbleAllDataProcessAction implements IReportDataProcessAction {

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for(ReportCalcModel reportCalcModel : reportCalcModelList){
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Changes the existing value objects in place, so anything sharing them sees them
            // disabled.
            dataValList.stream().forEach(item -> item.setEnable(false));
        }

    }
}

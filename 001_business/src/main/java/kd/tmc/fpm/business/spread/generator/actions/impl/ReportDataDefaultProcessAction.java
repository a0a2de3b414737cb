/*
 * Fills every non-summary amount cell that has no value with zero, in each calc model of the
 * report, setting both the value and its display text "0".
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 报表数据的默认处理动作类
 *
 */
public class ReportDataDefaultProcessAction implements IReportDataProcessAction {
    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        //金额类型的非汇总空单元格赋默认值
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(item -> {
                // Summary cells are skipped and keep whatever value they have, including null.
                if (item.isSummary()) {
                    return;
                }
                ReportValueType valueType = item.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                // Only AMOUNT cells with a null value change, so an existing value, including
                // zero, is kept.
                if (reportCellType == ReportCellType.AMOUNT && item.getValue() == null) {
                    item.setValue(BigDecimal.ZERO);
                    item.setDisplayVal(BigDecimal.ZERO.toString());
                }
            });

        }
    }
}

/*
 * Keys detail lines by report id and row number together, so rows that share a number but come
 * from different reports stay separate. The key is a List, whose equals and hashCode compare
 * element by element, so data with the same report and row get equal keys.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * 综合查询明细表取数：数据来自多张报表，不同报表的行号可能相同，按报表及其行号区分明细行
 */
public class SynthesisReportDataProcessDetailAction extends ReportDataProcessDetailAction {

    public SynthesisReportDataProcessDetailAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    @Override
    protected Object getLineKey(ReportData reportData) {
        return Arrays.asList(reportData.getReportId(), reportData.getRow());
    }
}

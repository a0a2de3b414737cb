/*
 * Extends the analysis report data source with an opening balance for the period, held in one
 * field with a plain getter and setter.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;

/**
 * 头寸分析表数据源，增加期初余额
 */
public class PositionAnalysisReport extends AnalysisReport {

    private PeriodStartBalance periodStartBalance;


    public PeriodStartBalance getPeriodStartBalance() {
        return periodStartBalance;
    }

    public void setPeriodStartBalance(PeriodStartBalance periodStartBalance) {
        this.periodStartBalance = periodStartBalance;
    }
}

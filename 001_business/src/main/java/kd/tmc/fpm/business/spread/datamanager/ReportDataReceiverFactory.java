/*
 * Creates ISpreadDataReceiver implementations for three kinds of target: a plan report, reference
 * page data for a plan report, and a plan change bill. Each call returns a new receiver built from
 * its arguments, with nothing cached.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadPlanChangeDataReceiver;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadReferenceDataReceiver;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadReportDataReceiver;

public class ReportDataReceiverFactory {

    /**
     * 构建用以接收计划报表的接收器
     * @param report
     * @return
     */
    public static ISpreadDataReceiver createReportDataReceiver(Report report){
        return new SpreadReportDataReceiver(report);
    }


    /**
     * 构建用以接收参考数据的接收器
     * @param report            计划报表
     * @param referenceReportDataList   参考的页签数据
     * @return
     */
    public static ISpreadDataReceiver createRefDataReceiver(Report report, List<ReportData> referenceReportDataList){
        // The reference page data list is handed to the receiver along with the plan report.
        return new SpreadReferenceDataReceiver(report, referenceReportDataList);
    }

    /**
     * 构建用以接收变更单据的接收器
     * @param report
     * @return
     */
    public static ISpreadDataReceiver createPlanChangeDataReceiver(PlanChangeReport report){
        // Takes a PlanChangeReport rather than a plain Report.
        return new SpreadPlanChangeDataReceiver(report);
    }

}

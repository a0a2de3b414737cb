package kd.tmc.fpm.business.domain.model.report;

/**
 * 核定金额页面展示的报表数据
 */
public class EvalReportData extends ReportData {
}

/*
 * Declares report import: headers for a report within a fund plan system, conversion of the sheet
 * data held by an ImportDataContext into report data, and the row and column offsets of the data.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;

/**
 * @Title: 报表导入
 * @description: 报表导入数据
 */
public interface IReportImportDataService {



    List<ReportFormHeader> acquireHeader(Report report, FundPlanSystem system);


    /**
     * 将excel的数据转换成报表数据包
     */
    void convertToReport(ImportDataContext context);


    /**
     * 数据Y偏移量
     */
    int getRowOffset();

    /**
     * 数据x偏移量
     */
    int getColOffset();



}

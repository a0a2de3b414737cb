/*
 * Exports a position analysis report to Excel in two steps that share state through fields.
 * getOriginalData loads the fund plan system and the report, copies the report's exchange-rate
 * table and date onto the header, and runs the export executor to fill reportModel.
 * exportParamsPrepare then turns each calc model of that result into one sheet and returns the
 * workbook file name. reportModel is set only in getOriginalData, so that call must come first;
 * otherwise reading its calc model list fails on a null field.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.PositionAnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.formula.impl.ExtDAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class FundPosFormsExportImpl extends AbsReportFormsExportExcel{

    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;
    private AnalysisHeader copyHeaderInfo;
    private ReportModel reportModel;


    public FundPosFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        // The report is loaded with this copy, while the original header later receives the
        // exchange-rate fields and goes to the executor.
        copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }

    @Override
    protected void getOriginalData() {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.POSITION, copyHeaderInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // A missing exchange-rate table id is read as no selected period having reported data, so
        // the export stops with a business error instead of building an empty model.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "FundPosFormsExportImpl_0",
                    "tmc-fpm-business"));
        }
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        // Along with the system, the report and the updated header, the executor gets the
        // period-start balance, which is read by treating the loaded report as a
        // PositionAnalysisReport.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPositionExecutorOfExport(fundPlanSystem, report, ((PositionAnalysisReport)report).getPeriodStartBalance(),headerInfo);
        reportModel = reportExecutor.executeAction();
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            // With no calc models, no sheet is added and only a dated empty-report name comes
            // back, in the form prefix_yyyyMMdd.xlsx.
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "FundPosFormsExportImpl_1", "tmc-fpm-business"), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("资金头寸表",
                "FundPosFormsExportImpl_2", "tmc-fpm-business");
        String excelName = String.format("%s_%s.xlsx", tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));
        for (int i = 0; i < reportCalcModels.size(); i++) {
            // Each sheet goes in under its own numbered key, so every model's sheet stays in the map.
            String sheetName = String.valueOf(i + 1);
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            // The formula manager is built on each model before its book is generated; the
            // instance is not kept, so whatever it does happens inside its constructor.
            new ExtDAGFormulaManager(reportCalcModel, null);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}

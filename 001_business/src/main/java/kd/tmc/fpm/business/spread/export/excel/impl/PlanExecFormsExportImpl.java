/*
 * Exports a plan execution analysis report to Excel in two steps linked by fields. getOriginalData
 * loads the fund plan system and the report, writes the report's exchange-rate table and date onto
 * the header, and runs the export executor to produce reportModel. exportParamsPrepare reads that
 * model, builds one sheet per calc model and returns the file name. exportParamsPrepare relies on
 * reportModel, which only getOriginalData assigns, so it must not run first.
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
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class PlanExecFormsExportImpl extends AbsReportFormsExportExcel {

    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;
    private AnalysisHeader copyHeaderInfo;
    private ReportModel reportModel;

    public PlanExecFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        // loadReport receives this copy, whereas the original header is the object updated with
        // exchange-rate data and handed to the executor.
        copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }

    @Override
    protected void getOriginalData() {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.PLANEXECANALYS, copyHeaderInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // No exchange-rate table id means none of the chosen periods has reported data, and the
        // export is aborted with a business error.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "PlanExecFormsExportImpl_0",
                    "tmc-fpm-business"));
        }
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        // Unlike the position export, no period-start balance is passed; the executor works only
        // from the system, the report and the header now carrying the exchange-rate fields.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutorOfExport(fundPlanSystem, report,headerInfo);
        reportModel = reportExecutor.executeAction();
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "PlanExecFormsExportImpl_1", "tmc-fpm-business"), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("计划执行分析表",
                "PlanExecFormsExportImpl_2", "tmc-fpm-business");
        // The name is the localized table type, an underscore, today's date as yyyyMMdd, then
        // .xlsx.
        String excelName = String.format("%s_%s.xlsx", tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));
        for (int i = 0; i < reportCalcModels.size(); i++) {
            // Each sheet goes in under its own numbered key, so every model's sheet stays in the map.
            String sheetName = String.valueOf(i + 1);
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            // A formula manager is constructed on each model before generation and then discarded,
            // so its work must happen in the constructor.
            new DAGFormulaManager(reportCalcModel, null);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}

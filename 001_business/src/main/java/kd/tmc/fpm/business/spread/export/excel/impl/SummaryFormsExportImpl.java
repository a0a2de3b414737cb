/*
 * Builds the sheets and file name for exporting a multi-period fund plan summary report to Excel.
 * The constructor keeps the caller's header and a deep copy of it. getOriginalData loads the plan
 * system and the report, writes the report's exchange rate onto the original header, and then runs
 * the export executor to produce the report model. exportParamsPrepare reads the reportModel field
 * that getOriginalData sets, so it must be called afterwards. It fills the caller's sheet map with
 * one sheet per calculation model and returns the file name.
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

/**
 * 资金计划汇总表导出
 *
 */
public class SummaryFormsExportImpl extends AbsReportFormsExportExcel {

	private DimensionRepository dimensionRepository = null;
	private IAnalysisReportBizService bizService = null;
	private AnalysisHeader headerInfo;
	private AnalysisHeader copyHeaderInfo;

	private ReportModel reportModel;

	public SummaryFormsExportImpl(AnalysisHeader headerInfo) {
		this.headerInfo= headerInfo;
		this.dimensionRepository = new DimensionRepository();
		this.bizService = new AnalysisReportBizService();
		// loadReport is handed this copy while the executor later gets headerInfo, so the two
		// calls work from separate header objects built from the same input.
		this.copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
	}

	@Override
	protected void getOriginalData() {
		FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
		FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.MULTI,copyHeaderInfo,fundPlanSystem);
		Report report = reportFpmOperateResult.getData();
		// A report without an exchange rate table id is treated as having no data in any chosen
		// period, and the export stops with a business exception.
		if (report.getExchangeRateTableId() == null) {
			throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出","SummaryFormsExportImpl_0","tmc-fpm-business"));
		} else {
			// The exchange rate table and date found on the loaded report are copied onto
			// headerInfo so that the executor created next receives them.
			headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
			headerInfo.setExchangeRateDate(report.getExchangeRateDate());
		}
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutorOfExport(fundPlanSystem, report, headerInfo);
		reportModel = reportExecutor.executeAction();
	}

	@Override
	protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
		List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
		// A null or empty model list returns an "empty report" file name stamped with today's date
		// in yyyyMMdd form, and sheetMap is left unchanged.
		if (EmptyUtil.isEmpty(reportCalcModels)) {
			return String.format(ResManager.loadKDString("空报表_%1$s.xlsx","SummaryFormsExportImpl_1","tmc-fpm-business"),DateUtils.formatString(new Date(),"yyyyMMdd"));
		}
		// 构建sheetMap，key为sheet名，value为sheet
		String tebleType = ResManager.loadKDString("资金计划汇总表","SummaryFormsExportImpl_2","tmc-fpm-business");
		String excelName = String.format("%s_%s.xlsx",tebleType,DateUtils.formatString(new Date(),"yyyyMMdd"));
		// Sheet keys count from one, so models at indexes 0, 1 and 2 become sheets "1", "2" and
		// "3".
		for (int i = 0 ; i < reportCalcModels.size() ; i ++) {
			// Each sheet goes in under its own numbered key, so every model's sheet stays in the map.
			String sheetName = String.valueOf(i + 1);
			// The formula manager is built on this model before the book is generated from it, and
			// its instance is not kept, so only its effect on the model matters here.
			ReportCalcModel reportCalcModel = reportCalcModels.get(i);
			//初始化公式
			new DAGFormulaManager(reportCalcModel,null);
			//生成模型
			Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
			// Only the generated book's sheet goes into the map; the rest of the book is not kept.
			sheetMap.put(sheetName, book.getSheet());
		}
		return excelName;
	}
}

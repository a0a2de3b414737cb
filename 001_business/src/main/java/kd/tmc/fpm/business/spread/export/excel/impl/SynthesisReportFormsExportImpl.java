/*
 * Builds the sheets and file name for exporting the synthesis statistical analysis report to
 * Excel. The constructor keeps the caller's header and a deep copy of it. getOriginalData marks
 * the header as a synthesis report, loads the report, restores the organisation from the copy, and
 * lets an executor fill a new report model. exportParamsPrepare reads that model, so it must run
 * after getOriginalData. It then fills the caller's sheet map with one numbered sheet per
 * calculation model and returns the file name.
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
 * 综合统计分析导出
 *
 */
public class SynthesisReportFormsExportImpl extends AbsReportFormsExportExcel {

	private DimensionRepository dimensionRepository = null;
	private IAnalysisReportBizService bizService = null;
	private AnalysisHeader headerInfo;
	private AnalysisHeader copyHeaderInfo;

	private ReportModel reportModel;

	public SynthesisReportFormsExportImpl(AnalysisHeader headerInfo) {
		this.headerInfo= headerInfo;
		this.dimensionRepository = new DimensionRepository();
		this.bizService = new AnalysisReportBizService();
		// The copy is taken at construction, so it keeps the organisation exactly as the caller
		// supplied it; getOriginalData later puts that value back on headerInfo.
		this.copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
	}

	@Override
	protected void getOriginalData() {
		FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
		// The report type is set on the caller's own header object before loading, so the caller
		// sees this change too.
		headerInfo.setAnalysisReportType(AnalysisReportType.SYNTHESIS);
		FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(headerInfo, fundPlanSystem, null);
		Report report = reportFpmOperateResult.getData();
		// A report without an exchange rate table id means the chosen periods hold no data. Unlike
		// the summary export, the rate is not copied onto the header here.
		if (report.getExchangeRateTableId() == null) {
			throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出","SynthesisReportFormsExportImpl_0","tmc-fpm-business"));
		}
		// The model is created locally and filled by executeAction. It is stored in the field only
		// once the executor returns, so an exception leaves the field as it was.
		ReportModel reportModel = new ReportModel();
		// The organisation comes from the constructor-time copy, so the executor sees the
		// organisation the caller gave rather than whatever value headerInfo holds after loading.
		headerInfo.setOrg(copyHeaderInfo.getOrg());
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSynthesisAnalysisReportExecutorForExport(fundPlanSystem, report, headerInfo);
		reportExecutor.executeAction(reportModel);
		this.reportModel = reportModel;
	}

	@Override
	protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
		List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
		// A null or empty model list returns an "empty report" file name stamped with today's
		// date, and no sheets are added.
		if (EmptyUtil.isEmpty(reportCalcModels)) {
			return String.format(ResManager.loadKDString("空报表_%1$s.xlsx","SynthesisReportFormsExportImpl_1","tmc-fpm-business"),DateUtils.formatString(new Date(),"yyyyMMdd"));
		}
		// 构建sheetMap，key为sheet名，value为sheet
		String tebleType = ResManager.loadKDString("综合统计分析","SynthesisReportFormsExportImpl_2","tmc-fpm-business");
		// The file name is the localised report title, an underscore, today's date as yyyyMMdd and
		// the .xlsx extension.
		String excelName = String.format("%s_%s.xlsx",tebleType,DateUtils.formatString(new Date(),"yyyyMMdd"));
		for (int i = 0 ; i < reportCalcModels.size() ; i ++) {
			// Each sheet goes in under its own numbered key, so every model's sheet stays in the map.
			String sheetName = String.valueOf(i + 1);
			// Sheet keys are the index plus one, so the first model becomes sheet "1".
			ReportCalcModel reportCalcModel = reportCalcModels.get(i);
			//初始化公式
			new DAGFormulaManager(reportCalcModel,null);
			//生成模型
			Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
			// Only the generated book's single sheet is put into the map under the numbered key.
			sheetMap.put(sheetName, book.getSheet());
		}
		return excelName;
	}
}

/*
 * Exports execution-bias analysis records to Excel, one sheet per calculated report page.
 * getOriginalData loads each record by id, follows its source bill either to a plan report or to a
 * summary plan, runs the export executor to fill a ReportModel, and keeps the non-null calc models
 * together with their report. exportParamsPrepare, which export calls afterwards, turns each calc
 * model into a generated sheet and builds the file name from the last loaded report and system,
 * held in fields that each loop pass overwrites.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.ExecBiasAnalysBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * description: 执行偏差计划报表
 *
 */
public class ExecBiasPlanFormsExportImpl extends AbsReportFormsExportExcel {

	private static Log logger = LogFactory.getLog(ExecBiasPlanFormsExportImpl.class);

	private IReportBizService reportBizService = new ReportBizService();

	private IExecBiasAnalysBizService execBiasAnalysisBizService = new ExecBiasAnalysBizServiceImpl();

	private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

	private IDimensionRepository dimRepo = new DimensionRepository();

	/**
	 * Filled by getOriginalData; when empty, the file gets the empty-report name and no sheets.
	 */
	private List<PlanReportExportModel> planReportExportModels;

	private Set<Long> pkIds;

	/**
	 * Report and system of the last record processed; only these are used to name the file.
	 */
	private Report report;

	private FundPlanSystem system;

	private Long systemId;

	/**
	 * Metric members used for plan reports; replaced by the system's default members when null.
	 */
	private MetricHeader metricHeader;

	/**
	 * Per-record headers for summary plans, keyed by analysis record id; headers in it may have
	 * their metric members filled in.
	 */
	private Map<Long, SumPlanHeader> reportHeaderMap;

	public ExecBiasPlanFormsExportImpl(Set<Long> pkIds, Long systemId, MetricHeader metricHeader, Map<Long, SumPlanHeader> reportHeaderMap) {
		this.pkIds = pkIds;
		this.metricHeader = metricHeader;
		this.systemId = systemId;
		this.reportHeaderMap = reportHeaderMap;
	}

	@Override
	protected void getOriginalData() {
		List<PlanReportExportModel> planReportExportModels = new ArrayList<>(pkIds.size());
		// Default metric members are fetched once and shared by the null-header case and by
		// summary headers that have no members.
		List<Long> defaultMetricMemberIds = execBiasAnalysisBizService.defaultMetricMemberIds(systemId);
		if(metricHeader == null) {
			metricHeader = new MetricHeader();
			metricHeader.setMetricMemberIds(defaultMetricMemberIds);
		}
		for (Long pkId : pkIds) {
			DynamicObject execBiasAnaly = TmcDataServiceHelper.loadSingle(pkId, "fpm_execbiasanalys");
			// The record's source bill type picks the branch, and sourcebill.id gives the id of
			// the report to load.
			String sourceBillTypeVal = execBiasAnaly.getString("sourcebilltype");
			SourceBillType sourceBillType = SourceBillType.getByVal(sourceBillTypeVal);
			Long reportId = execBiasAnaly.getLong(String.join(".", "sourcebill", "id"));
			// 编制报表查询
			if(sourceBillType == SourceBillType.REPORT) {
				// A failed load aborts the whole export with the non-null messages joined by "、".
				FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId, system, metricHeader);
				if (!reportFpmOperateResult.isSuccess()) {
					List<String> messageList = reportFpmOperateResult.getMessageList();
					String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
					throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制报表数据异常: %1$s", "ExecBiasPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
				}
				Report report = reportFpmOperateResult.getData();
				FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
				// 执行器
				IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanExecutorOfExport(system, report);
				// model
				ReportModel reportModel = new ReportModel();
				// 计算规则生成
				reportExecutor.executeAction(reportModel);

				// Only non-null calc models are kept, and a report yielding none adds no export
				// model.
				if (EmptyUtil.isNoEmpty(reportModel)) {
					List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream()
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
					if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
						PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, report);
						planReportExportModels.add(model);
					}

				}
				// Overwritten on every plan-report record, so the last one processed names the
				// file.
				this.report = report;
				this.system = system;
			} else {
				// 指标成员为空时使用默认指标成员
				if(EmptyUtil.isNoEmpty(reportHeaderMap.get(pkId)) && EmptyUtil.isEmpty(reportHeaderMap.get(pkId).getMetricMemberIds())) {
					SumPlanHeader sumPlanHeader = reportHeaderMap.get(pkId);
					sumPlanHeader.setMetricMemberIds(defaultMetricMemberIds);
					// The header is changed in place in the caller's map, so the caller sees the
					// default members afterwards; a missing header stays absent.
					reportHeaderMap.put(pkId, sumPlanHeader);
				}
				// Loaded once only to learn its system id, then loaded again with that system and
				// the record's header.
				SumPlanRecord sumPlanRecord = sumPlanBizService.load(reportId);
				FundPlanSystem system = dimRepo.loadSystem(sumPlanRecord.getSystemId());
				// 计划汇总表查询
				FpmOperateResult<SumPlanRecord> reportFpmOperateResult = sumPlanBizService.load(reportId, system, reportHeaderMap.get(pkId));
				if (!reportFpmOperateResult.isSuccess()) {
					List<String> messageList = reportFpmOperateResult.getMessageList();
					String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
					throw new KDBizException(String.format(ResManager.loadKDString("查询汇总编制报表数据异常: %1$s", "ExecBiasPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]), errMsg));
				}

				// Only the first summary report of the loaded record is exported.
				SumPlanReport sumPlanReport = reportFpmOperateResult.getData().getSumPlanReportList().get(0);
				IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecutorOfExport(system, sumPlanReport, null);
				// model
				ReportModel reportModel = new ReportModel();
				// 计算规则生成
				reportExecutor.executeAction(reportModel);

				if (EmptyUtil.isNoEmpty(reportModel)) {
					List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream()
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
					if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
						PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, sumPlanReport);
						planReportExportModels.add(model);
					}

				}
				// A summary report is stored as the file-naming report, replacing any earlier one.
				this.report = sumPlanReport;
				this.system = system;
			}
		}
		this.planReportExportModels = planReportExportModels;
	}


	@Override
	protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
		// With no export models no sheets are added and only an empty-report file name is
		// returned, so export then fails with its no-data message.
		if(EmptyUtil.isEmpty(planReportExportModels)) {
			return String.format(
					ResManager.loadKDString("空报表_%1$s.xlsx", "ExecBiasPlanFormsExportImpl_2",
							"tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));

		}
		// Named from the first period member of the last loaded report, the system name and
		// today's date as yyyyMMdd, e.g. period P1 and system S give "P1_S_" followed by the date
		// and ".xlsx".
		String excelName = String.format("%s_%s_%s.xlsx", report.getPeriodMemberList().get(0).getName(), system.getName(), DateUtils.formatString(new Date(), "yyyyMMdd"));
		for (PlanReportExportModel planReportExportModel : planReportExportModels) {
			Report report = planReportExportModel.getReport();
			List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();
			// The index restarts at 0 for each export model, so sheet numbers repeat across
			// reports.
			for (int i = 0; i < reportCalcModels.size(); i++) {
				String pageDimStr = reportCalcModels.get(i)
						.getPageDimValList()
						.stream()
						.map(o -> o.getDisplayVal())
						.collect(Collectors.joining("_"));

				// E.g. the first page of company C's report R with page values A and B yields
				// "1)C_R_A_B"; createSheet later adds the workbook position, giving "1_1)C_R_A_B"
				// for the first sheet. An equal name from another report replaces the earlier map
				// entry.
				String sheetName = String.format("%s)%s_%s_%s", i+1, report.getCompanyMemberList().get(0).getName(), report.getName(), pageDimStr);

				ReportCalcModel reportCalcModel = reportCalcModels.get(i);

				// 生成执行公式
				DAGFormulaManager formulaManager = new DAGFormulaManager(reportCalcModel, null);

				// 生成
				Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
				// Each calc model is turned into a Book by the report data generator, and only its
				// sheet is kept.
				sheetMap.put(sheetName, book.getSheet());
			}
		}
		return excelName;
	}

	/**
	 * Pairs a report with the calc models its executor produced, one sheet per model.
	 */
	private static class PlanReportExportModel {

		private List<ReportCalcModel> reportCalcModels;

		private Report report;

		public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
			this.reportCalcModels = reportCalcModels;
			this.report = report;
		}

		public List<ReportCalcModel> getReportCalcModels() {
			return reportCalcModels;
		}

		public Report getReport() {
			return report;
		}
	}

}

/*
 * Builds a multi-sheet workbook for summary plan reports. getOriginalData loads each summary
 * report and the analysis reports of its attached templates, keeps their non-null calculation
 * models grouped by report id, and records each report's company name. exportParamsPrepare then
 * generates one sheet per calculation model and names the file. The header maps passed in choose
 * the header used to load each summary report and each attached analysis template.
 * exportParamsPrepare depends on the map and the report field that getOriginalData fills, so it
 * must run after it.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.AnalysisReportManagerService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.MapUtils;

public class SumPlanFormsExportImpl extends AbsReportFormsExportExcel {


    private static Log logger = LogFactory.getLog(SumPlanFormsExportImpl.class);


    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    private IAnalysisReportBizService analysisReportBizService;

    private IDimensionRepository dimRepo = new DimensionRepository();
    private ITemplateRepository templateRepository = new TemplateRepository();
    private IAnalysisReportManageService analysisReportManageService = new AnalysisReportManagerService();
    private Set<Long> reportIds;
    /**
     * Holds the last summary report processed, which supplies the company and period for the file
     * name.
     */
    private Report report;
    /**
     * Loaded once, from the first record's system id, and reused for every report id.
     */
    private FundPlanSystem system;
    /**
     * Keyed by summary report id, then by attached template id; each entry is the header for
     * loading one analysis report.
     */
    private Map<Long, Map<Long, AnalysisHeader>> headerMap;
    /**
     * Keyed by summary report id; each entry is the header passed to the full summary load.
     */
    private Map<Long, SumPlanHeader> reportHeaderMap;
    /**
     * Models per report id: the summary report's models first, then those of each attached
     * template in the order of its attachment list.
     */
    private Map<Long, List<SumPlanReportExportModel>> sumPlanReportExportMap;

    private Map<Long, List<Long>> pageDimMemberIdMap;
    /**
     * Company name of each summary report by id, used in sheet names when a model has no page
     * dimensions.
     */
    private Map<Long, String> reportOrgMap;

    public SumPlanFormsExportImpl(Set<Long> reportIds, Map<Long, SumPlanHeader> reportHeaderMap, Map<Long, Map<Long, AnalysisHeader>> headerMap, Map<Long, List<Long>> pageDimMemberIdMap) {
        this.reportIds = reportIds;
        this.analysisReportBizService = new AnalysisReportBizService();
        this.headerMap = headerMap;
        this.reportHeaderMap = reportHeaderMap;
        this.pageDimMemberIdMap = pageDimMemberIdMap;
    }


    @Override
    protected void getOriginalData() {
        Map<Long, List<SumPlanReportExportModel>> sumPlanReportExportMap  = new HashMap<>(reportIds.size());
        Map<Long , String> reportOrgNameMap  = new HashMap<>(reportIds.size());
        for (Long reportId : reportIds) {
            List<SumPlanReportExportModel> sumPlanReportExportModels = new ArrayList<>(reportIds.size());
            // This plain load only provides the system id and the attached template ids; the
            // exported data comes from the second load below.
            SumPlanRecord sumPlanRecord = sumPlanBizService.load(reportId);
            // Only the first record's system is loaded, so later report ids are processed with
            // that same system.
            if (system == null) {
                // 只获取一次就够了
                system = dimRepo.loadSystem(sumPlanRecord.getSystemId());
            }
            FpmOperateResult<SumPlanRecord> reportFpmOperateResult = sumPlanBizService.load(reportId,
                    system, reportHeaderMap.get(reportId));
            // A failed load aborts the whole export with the non-null messages joined by 、, and
            // results for earlier ids are dropped.
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询汇总编制报表数据异常: %1$s", "SumPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
            }
            // Only the first summary report in the loaded record is exported.
            SumPlanReport sumPlanReport = reportFpmOperateResult.getData().getSumPlanReportList().get(0);

            List<Long> pageDimS = pageDimMemberIdMap.get(reportId);
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecutorOfExport(system, sumPlanReport, null);
            ReportModel reportModel = new ReportModel();
            // The executor fills the empty ReportModel in place, and null calculation models are
            // filtered out after it runs.
            reportExecutor.executeAction(reportModel);
            if (EmptyUtil.isNoEmpty(reportModel)) {

                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    SumPlanReportExportModel model = new SumPlanReportExportModel(reportCalcModelList, sumPlanReport);
                    sumPlanReportExportModels.add(model);
                }
            }
            // The company name is recorded for every report id, even when no model was kept.
            reportOrgNameMap.put(reportId, sumPlanReport.getCompanyMemberList().get(0).getName());
            List<Long> attachtplIdList = sumPlanRecord.getAttachtplIdList();
            Map<Long, AnalysisHeader> headerInfo = headerMap.get(reportId);
            // Without header entries for this report id, its attached templates are skipped and
            // only the summary report's models are exported.
            if (MapUtils.isNotEmpty(headerInfo)) {

                for (Long templateId : attachtplIdList) {
                    AnalysisHeader header = headerInfo.get(templateId);
                    ReportTemplate analysisTemplate = templateRepository.loadTemplateBak(templateId);

                    // 固定模板沿用汇总报表模板的报表类型
                    if (analysisTemplate.getTemplateType() == TemplateType.FIXED) {
                        ReportTemplate reportTemplate = sumPlanReport.getTemplate();
                        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                        for (TemplateReportType templateReportType : reportTypeList) {
                            // 取消模板源的辅助维度属性
                            templateReportType.setAuxiliaryFieldList(Collections.emptyList());
                        }
                        analysisTemplate.setReportTypeList(reportTemplate.getReportTypeList());
                    }

                    // The tuple carries the analysis ReportModel and the Report that names the
                    // sheet; the summary report's model variable is reused for it.
                    FpmOperateResult<Tuple<ReportModel, Report>> reportModelFpmOperateResult = analysisReportManageService.loadAnalysisReportModelForExport(analysisTemplate, header);
                    Tuple<ReportModel, Report> resultData = reportModelFpmOperateResult.getData();
                    reportModel = resultData.item1;
                    if (EmptyUtil.isNoEmpty(reportModel)) {
                        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                            SumPlanReportExportModel model = new SumPlanReportExportModel(reportCalcModelList, resultData.item2);
                            sumPlanReportExportModels.add(model);
                        }
                    }
                }
            }
            this.report = sumPlanReport;
            // The list is stored even when empty, so every report id gets an entry.
            sumPlanReportExportMap.put(reportId, sumPlanReportExportModels);
        }
        this.sumPlanReportExportMap = sumPlanReportExportMap;
        this.reportOrgMap = reportOrgNameMap;
    }


    /**
     * 导出准备多sheet准备
     */
    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // The first non-empty model list decides whether anything is exported; if all are empty,
        // an empty-report name dated yyyyMMdd is returned and sheetMap is left unchanged.
        Optional<List<SumPlanReportExportModel>> sumPlanReportExportOptional = sumPlanReportExportMap.values().stream().filter(c -> EmptyUtil.isNoEmpty((Object) c)).findFirst();
        if (!sumPlanReportExportOptional.isPresent()) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "SumPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // The file name uses the first company and first period member of the last processed
        // summary report.
        String excelName = String.format("%s_%s.xlsx", this.report.getCompanyMemberList().get(0).getName(), this.report.getPeriodMemberList().get(0).getName());



        for (Map.Entry<Long, List<SumPlanReportExportModel>> entry : sumPlanReportExportMap.entrySet()) {
            Long reportId = entry.getKey();
            List<SumPlanReportExportModel> sumPlanReportExportModels = entry.getValue();
            // j numbers every sheet of one report id starting from 1, while k counts only the
            // sheets without page dimensions; both restart for each report id.
            int j = 1;
            int k = 1;
            for (SumPlanReportExportModel sumPlanReportExportModel : sumPlanReportExportModels) {
                Report report = sumPlanReportExportModel.getReport();
                List<ReportCalcModel> reportCalcModels = sumPlanReportExportModel.getReportCalcModels();
                for (int i = 0; i < reportCalcModels.size(); i++) {
                    String pageDimStr = reportCalcModels.get(i).getPageDimValList().stream().
                            map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                    String sheetName;
                    // E.g. with no page dimensions, org HQ and report Cash, the first two sheets
                    // are 1)HQ_Cash_1 and 2)HQ_Cash_2; a third with values USD and Q1 becomes
                    // 3)HQ_Cash_USD_Q1.
                    if (EmptyUtil.isEmpty(pageDimStr)) {
                        sheetName = String.format("%s)%s_%s_%s", j++, this.reportOrgMap.get(reportId), report.getName(), k++);
                    } else {
                        sheetName = String.format("%s)%s_%s_%s", j++, report.getCompanyMemberList().get(0).getName(), report.getName(), pageDimStr);
                    }
                    ReportCalcModel reportCalcModel = reportCalcModels.get(i);
                    // The instance is discarded at once, so this line matters only through what
                    // its constructor does with the model before generation.
                    new DAGFormulaManager(reportCalcModel, null);
                    Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
                    // sheetMap is keyed by sheet name, so a later sheet with an equal name
                    // replaces the earlier one.
                    sheetMap.put(sheetName, book.getSheet());
                }
            }
        }

        return excelName;
    }

    private static class SumPlanReportExportModel {
        private List<ReportCalcModel> reportCalcModels;
        private Report report;

        public SumPlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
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

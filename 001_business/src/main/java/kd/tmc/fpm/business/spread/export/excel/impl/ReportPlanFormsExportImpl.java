/*
 * Exports one or more plan compilation reports, chosen by id, into one Excel workbook.
 * getOriginalData loads each report, runs the export executor on it and keeps the reports that
 * yield calc models, each paired with its models. exportParamsPrepare then groups these pairs by
 * company and writes one sheet per calc model. The fund plan system is loaded once and shared by
 * all reports, and the last loaded report supplies the period for the file name, so
 * getOriginalData must run before exportParamsPrepare.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private static Log logger = LogFactory.getLog(ReportPlanFormsExportImpl.class);

    private IReportBizService reportBizService = new ReportBizService();
    private IDimensionRepository dimRepo = new DimensionRepository();
    private List<PlanReportExportModel> planReportExportModels;
    /**
     * The iteration order of this set fixes the order in which reports are loaded and which report
     * ends up in the report field.
     */
    private Set<Long> reportIds;
    private Report report;
    private FundPlanSystem system;

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        for(Long reportId : reportIds){
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            if (!reportFpmOperateResult.isSuccess()){
                List<String> messageList = reportFpmOperateResult.getMessageList();
                // On a failed load, the non-null messages are joined with 、 into one error and the
                // whole export stops; reports already processed are dropped.
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制报表数据异常: %1$s",
                        "ReportPlanFormsExportImpl_0", "tmc-fpm-business"), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            // The system comes only from the first report; later reports reuse it without their
            // own system id being checked.
            if(system == null){
                system = dimRepo.loadSystem(report.getSystemId());
            }
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanExecutorOfExport(system, report);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            if(EmptyUtil.isNoEmpty(reportModel)){
                // Null calc models are removed, and a report whose list then ends up empty adds no
                // entry, so it gets no sheet.
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList()
                        .stream().filter(Objects::nonNull).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(reportCalcModelList)){
                    PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList,report);
                    planReportExportModels.add(model);
                }

            }
            // After the loop this holds the last report iterated, including one that added no
            // model; the file name is taken from it.
            this.report = report;
        }
        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        if (EmptyUtil.isEmpty(planReportExportModels)) {
            // An empty id set, or reports that all yield no calc models, end up here before report
            // or system is read.
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "ReportPlanFormsExportImpl_1", "tmc-fpm-business"), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // The name is built from the last report's first period member, the system name and
        // today's date, as Period_System_yyyyMMdd.xlsx.
        String excelName = String.format("%s_%s_%s.xlsx",report.getPeriodMemberList().get(0).getName(),system.getName(), DateUtils.formatString(new Date(), "yyyyMMdd"));
        //先按组织分组
        Map<String, List<PlanReportExportModel>> cNameGroupMap = planReportExportModels.stream()
                .collect(Collectors.groupingBy((o1) -> o1.getReport().getCompanyMemberList().get(0).getName()));
        // groupingBy gives no guaranteed order for the company groups, and the sheet counter
        // restarts at 1 for every company.
        for(Map.Entry<String, List<PlanReportExportModel>> entry : cNameGroupMap.entrySet()){
            String reportName = entry.getKey();
            List<ReportCalcModel> reportCalcModels = entry.getValue().stream().map(PlanReportExportModel::getReportCalcModels)
                    .flatMap(Collection::stream).collect(Collectors.toList());
            // One number is emitted per calc model, so this list runs parallel to
            // reportCalcModels. For example, a company with report R1 holding two models and R2
            // holding one gives models [m1, m2, m3] and numbers [R1, R1, R2].
            List<String> reportNumbers = entry.getValue().stream()
                    .flatMap(m -> m.getReportCalcModels().stream().map(c -> String.valueOf(m.getReport().getNumber())))
                    .collect(Collectors.toList());
            for (int i = 0; i < reportCalcModels.size(); i++) {
                ReportCalcModel currReportCalcModel = reportCalcModels.get(i);
                String pageDimStr = currReportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                // The sheet name has the form index)company_number_pagevalues, for example
                // 2)CompanyA_R1_X_Y for a second model whose page dimensions display X and Y.
                String sheetName = String.format("%s)%s_%s_%s", i + 1, reportName, reportNumbers.get(i),pageDimStr);
                new DAGFormulaManager(currReportCalcModel, null);
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currReportCalcModel);
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }

    /**
     * Pairs one report with its non-empty calc model list, so the export can group by the report's
     * first company member and label each sheet with the report number.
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

/*
 * Loads execution-bias analysis objects and the reports they are built on, converting auxiliary
 * dimensions through the domain ExecBiasAnalysService. load dispatches on the source bill type.
 * For REPORT it loads the report without reference data; for SUMPLAN it loads the summary plan
 * record with its reports and converts the first one. The loadReport and loadSumReport paths clear
 * the reference period, choose metric member ids, and then convert. Saving and deleting auxiliary
 * data are passed straight to the report repository.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IExecBiasAnalysService;
import kd.tmc.fpm.business.domain.service.impl.ExecBiasAnalysService;
import kd.tmc.fpm.business.mvc.repository.IExecBiasAnalysRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ExecBiasAnalysRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 执行偏差分析业务服务类
 */
public class ExecBiasAnalysBizServiceImpl implements IExecBiasAnalysBizService {


    private static Log logger = LogFactory.getLog(ExecBiasAnalysBizServiceImpl.class);
    private IExecBiasAnalysRepository repository = new ExecBiasAnalysRepository();
    private IReportBizService reportBizService = new ReportBizService();
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
    private IExecBiasAnalysService service = new ExecBiasAnalysService();


    /**
     * Obtained from the service factory, unlike the other collaborators, which are constructed
     * directly.
     */
    private IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    @Override
    public FpmOperateResult<ExecBiasAnalys> load(Long id) {

        ExecBiasAnalys execBiasAnalys = repository.load(id);
        // The source bill id refers to either a report or a summary plan record, depending on the
        // source bill type checked below.
        Long reportId = execBiasAnalys.getSourcebill();
        if(execBiasAnalys.getSourceBillType()== SourceBillType.REPORT){
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportId, null);
            if(!reportFpmOperateResult.isSuccess()){
                return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
            }
            Report report = reportFpmOperateResult.getData();
            // A null metric list is passed, so no metric selection is given to the conversion.
            service.transfer(report,null);
            execBiasAnalys.setReport(report);
        }

        //方案编制
        else if(SourceBillType.SUMPLAN==execBiasAnalys.getSourceBillType()){
            FpmOperateResult<SumPlanRecord> sumPlanFpmOperateResult = sumPlanBizService.loadWithReport(reportId);
            if(!sumPlanFpmOperateResult.isSuccess()){
                return FpmOperateResult.error(sumPlanFpmOperateResult.getMessageList());
            }
            SumPlanRecord sumPlanRecord = sumPlanFpmOperateResult.getData();
            // Requires at least one report in the list; only the first is converted, but the whole
            // list is attached to the analysis.
            SumPlanReport sumPlanReport = sumPlanRecord.getSumPlanReportList().get(0);
            service.transfer(sumPlanReport,null);
            execBiasAnalys.setSumPlanReportList(sumPlanRecord.getSumPlanReportList());

        }
        // Any other source bill type returns the analysis without an attached report.
        return FpmOperateResult.success(execBiasAnalys);
    }

    @Override
    public FpmOperateResult<Void> saveAuxReportData(Report report) {
        reportRepository.saveAuxDataList(report);
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, MetricHeader metricHeader) {
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportId, null);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        //设空参考期间
        report.setReferencePeriodType(null);
        report.setReferencePeriodMember(null);
        // The header's metric ids are used only when the header is non-null and its list is
        // non-empty; otherwise the system's default metrics are queried.
        List<Long> metricMemberIds = metricHeader != null && CollectionUtils.isNotEmpty(metricHeader.getMetricMemberIds()) ? metricHeader.getMetricMemberIds() : defaultMetricMemberIds(report.getSystemId());
        //拆分指标
        MetricValueUtils.splitMetric(report, metricMemberIds);
        //转换辅助维
        service.transfer(report, metricMemberIds);
        //返回
        return FpmOperateResult.success(report);
    }

    @Override
    public void transfer(Report report, List<Long> metricMemberIds) {
        //转换辅助维
        service.transfer(report, metricMemberIds);
    }

    /**
     * Builds the filter on fpm_member: the given system, metric dimension type, base or analyse
     * metric type, one of the three preset types, and enable equal to "1". Only the id field is
     * loaded, and an empty list results when nothing matches.
     */
    @Override
    public List<Long> defaultMetricMemberIds(Long systemId) {
        // 查询出默认的指标Id
        QFilter filter = new QFilter("bodysystem", "=", systemId);
        //维度类型必须是指标
        filter.and("dimtype", "=", DimensionType.METRIC.getNumber());
        //指标加载规则
        filter.and("metrictype", "in", Arrays.asList(MetricMemberTypeEnum.BASE.getValue(), MetricMemberTypeEnum.ANALYSE.getValue()));
        //指标预设类型为规划下达，执行金额
        filter.and("metricpresettype", "in", Arrays.asList(TemplateMetricType.PLANAMT.getCode(), TemplateMetricType.ACTMAT.getCode(), TemplateMetricType.EXECUTEAMT.getCode()));
        filter.and("enable", "=", "1");
        DynamicObject[] metricMembers = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{filter});
        List<Long> metricList = Arrays.stream(metricMembers).map(c -> c.getLong("id")).collect(Collectors.toList());
        return metricList;
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, MetricHeader metricHeader) {
        // Passes TRUE and the metric header through to the report service; unlike the other
        // overload, no metric split or conversion is done here.
        FpmOperateResult<Report> operateResult = reportBizService.loadReportNotContRefData(reportId, Boolean.TRUE, metricHeader);
        return operateResult;
    }

    @Override
    public FpmOperateResult<Void> delete(Report report) {
        reportRepository.deleteAuxDataList(report);
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<SumPlanRecord> loadSumReport(Long reportId, FundPlanSystem system, SumPlanHeader sumPlanHeader) {
        FpmOperateResult<SumPlanRecord> sumPlanFpmOperateResult = sumPlanBizService.loadWithReport(reportId);
        if (!sumPlanFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(sumPlanFpmOperateResult.getMessageList());
        }

        //方案报表
        SumPlanReport sumPlanReport = sumPlanFpmOperateResult.getData().getSumPlanReportList().get(0);
        sumPlanReport.setReferencePeriodMember(null);  // 设空参考期间
        sumPlanReport.setReferencePeriodType(null);
        //默认指标
        List<Long> metricMemberIds = defaultMetricMemberIds(sumPlanReport.getSystemId());
        //转换辅助维
        service.transfer(sumPlanReport, metricMemberIds);
        //返回
        return FpmOperateResult.success(sumPlanFpmOperateResult.getData());
    }
}

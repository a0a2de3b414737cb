/*
 * Turns an external batch-save request into a loaded report ready to save, and records success or
 * an error response in result. process resolves the system by code, then the template, period
 * member and org member within it, then the single report for those four ids. It then checks the
 * optional bill and plan statuses, wraps the report rows, and copies the request onto the report
 * through the converter. Each step depends on fields set by the one before, and the first failure
 * stops the run. Callers read getResult first and use getReport or getFundPlanSystem only when it
 * reports success.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.FpmRequestException;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc: 报表数据批量保存参数转换策略SDK方式，将参数对象转换为报表
 */
public class ReportDataBatchSaveParamTransferStrategy {
    private final IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private final IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * Null until process runs; every return from process leaves it set, either here or inside the
     * validation helpers.
     */
    private FpmResponse<Void> result;

    private FundPlanSystem fundPlanSystem;

    private ReportTemplate reportTemplate;

    private Report report;

    /**
     * @param saveParam：对外开放SDK接口的参数实体
     */
    public void process(ReportDataBatchSaveParam saveParam) {
        // Fails with a parameter error when no system, or more than one, matches the code.
        if(!setFundPlanSystem(saveParam.getSystemCode())) {
            result = FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return;
        }
        // Returns without setting result because the helper has already set a more specific error.
        if(!setAndValidateReportTemplate(fundPlanSystem.getId(), saveParam.getTemplateCode())) {
            return;
        }
        // Matches the requested period code against the numbers of all members of the system's
        // main period dimension; if several members share a number, findAny may return any of
        // them.
        Optional<DimMember> reportPeriodOp = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD)
                .getAllDimMemberList().stream()
                .filter(dimMember -> Objects.equals(dimMember.getNumber(), saveParam.getReportPeriodCode()))
                .findAny();
        if(!reportPeriodOp.isPresent()) {
            result = FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return ;
        }
        Long reportPeriodId = reportPeriodOp.get().getId();
        Optional<DimMember> reportOrgOp =
                fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream()
                        .filter(dimMember -> Objects.equals(dimMember.getNumber(), saveParam.getReportOrgCode())).findAny();
        if(!reportOrgOp.isPresent()) {
            result = FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return ;
        }
        Long reportOrgId = reportOrgOp.get().getId();
        // The report must match the system, template, period and org together; a missing
        // combination gives NON_EXIST_REPORT rather than a parameter error.
        if(!setReport(fundPlanSystem.getId(), reportTemplate.getId(), reportPeriodId, reportOrgId)) {
            result = FpmResponse.error(FpmErrorCodeEnum.NON_EXIST_REPORT);
            return ;
        }
        // The short-circuit skips the plan status check once the bill status check fails, so
        // result keeps the first error.
        if (!validateReportBillStatusIfNeed(saveParam)||!validateReportPlanStatusIfNeed(saveParam)) {
            return ;
        }
        // Wraps each existing row in BatchSaveSDKReportData before conversion; an empty list is
        // left unchanged.
        if(CollectionUtils.isNotEmpty(report.getReportDataList())) {
            List<ReportData> sdkReportDataList = report.getReportDataList().stream()
                    .map(data -> {
                        BatchSaveSDKReportData sdkReportData = new BatchSaveSDKReportData(data);
                        return sdkReportData;
                    })
                    .collect(Collectors.toList());
            report.setReportDataList(sdkReportDataList);
        }
        try {
            // The system and org id are passed as extra converter arguments; a FpmRequestException
            // becomes an error response with its code and message, and other exceptions propagate.
            ConverterUtils.convertWithArgs(Report.class, saveParam, report, fundPlanSystem, reportOrgId);
        } catch (FpmRequestException e) {
            result = FpmResponse.error(e.getErrorCodeEnum().getCode(), e.getErrorMeg());
            return ;
        }
        result = FpmResponse.success(null);
    }

    public FpmResponse<Void> getResult() {
        return result;
    }

    public Report getReport() {
        return report;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    /**
     * Loads only the ids of systems whose number equals the code, then loads the full system
     * through the repository; zero or several matches return false and leave fundPlanSystem
     * unchanged.
     */
    private boolean setFundPlanSystem(String systemCode) {
        QFilter qFilter = new QFilter("number", "=", systemCode);
        DynamicObject[] systemDyArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id",
                qFilter.toArray());
        if(EmptyUtil.isEmpty(systemDyArr) || systemDyArr.length > 1) {
            return false;
        }
        fundPlanSystem = iDimensionRepository.loadSystem(systemDyArr[0].getLong("id"));
        return true;
    }

    /**
     * The template must match both the code and the system, and only a main table of the FIXED
     * type passes; otherwise an ONLY_MAIN_REPORT error naming the template number is set, with
     * reportTemplate already assigned.
     */
    private boolean setAndValidateReportTemplate(Long systemId, String templateCode) {
        QFilter qFilter = new QFilter("number", "=", templateCode)
                .and("model", "=", systemId);
        DynamicObject template = FpmDataServiceHelper.loadSingle("fpm_template", new QFilter[]{qFilter});
        if(EmptyUtil.isEmpty(template)) {
            result = FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return false;
        }
        this.reportTemplate = TemplatePOConverter.convertToTemplate(template);
        if(!reportTemplate.isMainTable() || reportTemplate.getTemplateType() != TemplateType.FIXED) {
            result = FpmResponse.error(FpmErrorCodeEnum.ONLY_MAIN_REPORT.getCode(), FpmErrorCodeEnum.ONLY_MAIN_REPORT.getMessage(),
                    reportTemplate.getNumber());
            return false;
        }

        return true;
    }

    /**
     * Loads only the id of the matching fpm_report row, then loads the full report with all
     * dimensions through the repository.
     */
    private boolean setReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId) {
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("template", "=", templateId);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("reportorg", "=", reportOrgId);
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{qFilter});
//报表主数据不存在直接返回
        if(EmptyUtil.isEmpty(reportDy)) {
            return false;
        }
        long reportId = reportDy.getLong("id");
        this.report = iReportRepository.loadReportWithAllDimension(reportId);
        return true;
    }

    /**
     * An empty requested bill status skips the check; otherwise the report's process status must
     * be the same value, and the error names the report number, the actual status and the
     * requested status.
     */
    private boolean validateReportBillStatusIfNeed(ReportDataBatchSaveParam saveParam) {
        boolean validateResult = EmptyUtil.isEmpty(saveParam.getBillStatus()) || report.getProcessStatus() == saveParam.getBillStatus();
        if(!validateResult) {
            result = FpmResponse.error(FpmErrorCodeEnum.INVALID_BILL_STATUS.getCode(), FpmErrorCodeEnum.INVALID_BILL_STATUS.getMessage(),
                    report.getNumber(), report.getProcessStatus().getName(), saveParam.getBillStatus().getName());
            return false;
        }
        return true;
    }

    /**
     * @param saveParam :
     * @return 计划状态校验是否通过
     */
    private boolean validateReportPlanStatusIfNeed(ReportDataBatchSaveParam saveParam) {
        // Follows the bill status pattern, comparing the report status with the requested plan
        // status.
        boolean validateResult = EmptyUtil.isEmpty(saveParam.getPlanStatus()) || report.getReportStatus() == saveParam.getPlanStatus();
        if(!validateResult) {
            result = FpmResponse.error(FpmErrorCodeEnum.INVALID_PLAN_STATUS.getCode(), FpmErrorCodeEnum.INVALID_PLAN_STATUS.getMessage(),
                    report.getNumber(), report.getReportStatus().getName(), saveParam.getPlanStatus().getName());
            return false;
        }
        return true;
    }
}

/*
 * Runs as a financial data check task. For every enabled body system in fpm_bodysysmanage, it
 * reads report-scope inspection error logs executed in a window ending now. It keeps only
 * exception details whose repair result is still PENDING and loads the reports they point to. It
 * then builds one message line per detail. execute() saves any non-empty collected text as a
 * failed check result, and an empty text means the check passed.
 */
package kd.tmc.fpm.business.task;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.InspectLogQueryServiceImpl;

/**
 * description: 资金计划按天执行计划管控错误数据检查任务
 *
 */
public class InspectionMonitorTask implements FIDataCheckTask {

    private static final Log LOGGER = LogFactory.getLog(InspectionMonitorTask.class);
    /**
     * Created once per task instance; check() reuses it and the repository below for every body
     * system in its loop.
     */
    private InspectLogQueryService queryService = new InspectLogQueryServiceImpl();
    private ReportRepository reportRepository = new ReportRepository();

    @Override
    public boolean execute() {
        // A stop request from the check framework ends the run before any query, returning false
        // like a failed check but saving no result.
        if(FIDataCheckUtil.isStop()){
            return false;
        }
        String checkMsg = check();
        // Non-empty text means at least one pending exception was found; the localized template
        // takes the whole collected text as its single %1$s argument.
        if(EmptyUtil.isNoEmpty(checkMsg)){
            String errorMsg = String.format(ResManager.loadKDString("\u8d44\u91d1\u8ba1\u5212\u8ba1\u5212\u63a7\u5236\u6570\u636e\u68c0\u67e5\u5f02\u5e38\uff0c\u8bf7\u67e5\u770b\uff1a\n\t %1$s"
                    ,"InspectionMonitorTask_0","tmc-fpm-business", new Object[0]),checkMsg);
            // A result is saved only on this failure path, keyed by this task's name and the fpm
            // app; success returns true without saving.
            FIDataCheckUtil.saveResult("InspectionMonitorTask", "fpm",false,errorMsg,"kd.tmc.fpm.business.task.InspectionMonitorTask");
            return false;
        }
        return true;
    }

    /**
     * Builds one line per pending exception over all enabled body systems, each ending with a
     * newline and tab, and returns an empty string when none are found.
     */
    private String check(){
        Date currentDate = DateUtils.getCurrentTime();
        // The query window runs from the date DateUtils.getLastDay gives for one day before now up
        // to the current time.
        Date lastDay = DateUtils.getLastDay(currentDate, 1);
        StringBuilder result = new StringBuilder();
        DynamicObject[] bodySystems = BusinessDataServiceHelper.load("fpm_bodysysmanage",
                "id,number", new QFilter[]{new QFilter("enable", "=", '1')});
        for (DynamicObject bodySystem : bodySystems) {
            InspectLogQueryParamDTO inspectLogQueryParamDTO = new InspectLogQueryParamDTO();
            inspectLogQueryParamDTO.setSystemId(bodySystem.getLong("id"));
            // Only logs of the report inspection scope are read, so other inspection scopes never
            // reach this check.
            inspectLogQueryParamDTO.setInspectLogScope(InspectionScope.REPORT_INSPECTION.getNumber());
            inspectLogQueryParamDTO.setExecuteTimeStart(lastDay);
            inspectLogQueryParamDTO.setExecuteTimeEnd(currentDate);
            List<AmtConsistencyLog> inspectionLogs = queryService.queryErrorLogsByParam(inspectLogQueryParamDTO);
            // A body system with no error logs in the window adds nothing to the result.
            if(CollectionUtils.isEmpty(inspectionLogs)){
                continue;
            }
            // 未修复异常的巡检错误
            List<AmtExceptionInfo> errorInspectionDetails = inspectionLogs.stream().map(AmtConsistencyLog::getAmtExceptionInfoList)
                    .flatMap(Collection::stream).filter(item -> item.getRepairResult() == InspectionRepairResult.PENDING)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(errorInspectionDetails)) {
                continue;
            }
            // 编制表数据
            Set<Long> reportIds = errorInspectionDetails.stream().map(AmtExceptionInfo::getReportId)
                    .collect(Collectors.toSet());
            // Collecting into a set means each report is loaded once even when several exceptions
            // point to it; with no ids the body system number is logged and skipped.
            if (CollectionUtils.isEmpty(reportIds)) {
                LOGGER.info("\u4f53\u7cfb\uff1a{}\u4e0b\u6267\u884c\u989d\u5ea6\u4e0d\u4e00\u81f4\u5de1\u68c0\u65e5\u5fd7\u4e2d\u5173\u8054\u7684\u7f16\u5236\u8868\u6570\u636e\u4e3a\u7a7a", bodySystem.getString("number"));
                continue;
            }
            // The callback asks for company members, period members and the period type, which the
            // message below reads through getCompanyMemberList and getCurrentReportPeriod.
            List<Report> reports = reportRepository.loadSimpleReport(reportIds, t -> {
                // 加载编制主体、编报期间、编报期间类型
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
                t.setNeedReportPeriodType(true);
            });
            if (CollectionUtils.isEmpty(reports)) {
                LOGGER.info("\u4f53\u7cfb\uff1a{}\u4e0b\u5de1\u68c0\u65e5\u5fd7\u67e5\u8be2\u7f16\u5236\u8868\u6570\u636e\u4e3a\u7a7a", bodySystem.getString("number"));
                continue;
            }
            // 遍历获取编制表、存在异常维度组合
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, v -> v));
            // Loaded once per body system; its six placeholders get the system number, report
            // number and name, first company member name, current period name, dimension combo and
            // error info.
            String checkMsg = ResManager.loadKDString("\u4f53\u7cfb\uff1a%1$s\uff0c\u8ba1\u5212\u7f16\u5236\u8868\uff1a%2$s\uff0c\u7f16\u62a5\u4e3b\u4f53\uff1a%3$s\uff0c\u7f16\u62a5\u671f\u95f4\uff1a%4$s\uff0c\u5b58\u5728\u5f02\u5e38\u7684\u7ef4\u5ea6\u7ec4\u5408\uff1a%5$s\uff0c\u5f02\u5e38\u60c5\u51b5\uff1a%6$s\u3002"
                    ,"InspectionMonitorTask_3","tmc-fpm-business", new Object[0]);
            for (AmtExceptionInfo exceptionInfo : errorInspectionDetails) {
                Long reportId = exceptionInfo.getReportId();
                Report report = reportMap.get(reportId);
                // Exceptions whose report did not come back from the repository are left out of
                // the message.
                if(Objects.isNull(report)){
                    continue;
                }
                // Only the first company member is named; for report number R01 named Plan the
                // second placeholder becomes "R01-Plan".
                String format = String.format(checkMsg, bodySystem.getString("number"),
                        report.getNumber()+ "-" + report.getName(), report.getCompanyMemberList().get(0).getName(),
                        report.getCurrentReportPeriod().getName(), exceptionInfo.getDimensionCombo(),
                        exceptionInfo.getErrorInfo());
                result.append(format).append("\n\t");
            }
        }
        return result.toString();
    }
}

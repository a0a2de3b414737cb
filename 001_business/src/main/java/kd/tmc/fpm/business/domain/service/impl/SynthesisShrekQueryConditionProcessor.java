/*
 * Prepares a Shrek query from an analysis header. It selects the same reports as the relational
 * processor, except that the body system comes from the DTO's plan system, and it has no
 * detail-template branch. It logs each report it keeps and then a summary line. It sets needSearch
 * to false when no report qualifies. Otherwise it writes the distinct report period ids, both
 * effect flag values and every amount unit onto the DTO, rather than report ids.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.property.ReportProp;

import org.apache.commons.collections4.CollectionUtils;

public class SynthesisShrekQueryConditionProcessor implements QueryConditionProcessor<ShrekReportDataQueryDTO> {

    private static final Log logger = LogFactory.getLog(SynthesisShrekQueryConditionProcessor.class);

    /**
     * The header supplies the bill states and report statuses, which are used both for filtering
     * and for logging.
     */
    private AnalysisHeader header;


    public SynthesisShrekQueryConditionProcessor(AnalysisHeader analysisHeader) {
        this.header = analysisHeader;
    }

    @Override
    public void beforeSearch(ShrekReportDataQueryDTO shrekReportDataQueryDTO) {
        QFilter qFilter = new QFilter("billstatus", "in",
                header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toSet()));
        qFilter.and(new QFilter("planstatus", "in",
                header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        qFilter.and(new QFilter("reportperiod.reporttype", "=", shrekReportDataQueryDTO.getReportTypeId()));
        // getSystem() is dereferenced without a check, so the DTO must have its system set before
        // this processor runs.
        qFilter.and(new QFilter("bodysys", "=", shrekReportDataQueryDTO.getSystem().getId()));
        qFilter.and(new QFilter("template.ismaintable", "=", "1"));
        qFilter.and(new QFilter("reportorg", "=", shrekReportDataQueryDTO.getOrgId()));
        // Only the head properties listed by ReportProp are loaded.
        DynamicObject[] needQueryReports = BusinessDataServiceHelper.load("fpm_report",
                String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{qFilter});
        // An empty load makes the service return an empty list without calling the query service.
        if (needQueryReports == null || needQueryReports.length == 0) {
            //如果没有查询报告，那也不需要查数据，返回空的数据即可
            shrekReportDataQueryDTO.setNeedSearch(false);
            return;
        }
        //汇总计划的报告只保留启用的
        List<DynamicObject> filterReportDOList = new ArrayList<>(needQueryReports.length);
        for (DynamicObject needQueryReport : needQueryReports) {
            // Non-"sumplan" reports are always kept, and a "sumplan" report is kept only when its
            // planstatus equals the ENABLE value.
            if (!"sumplan".equals(needQueryReport.getString("reportplantype")) ||
                    ReportStatus.ENABLE.getVal().equals(needQueryReport.getString("planstatus"))) {

                // 打印logger
                String orgName = needQueryReport.getString("reportorg.name");
                String reportPlanType = needQueryReport.getString("reportplantype");
                String planStatus = needQueryReport.getString("planstatus");
                String number = needQueryReport.getString("billno");
                logger.info(String.format("[SynthesisShrekQueryConditionProcessor] >>>>> After Query Filter Added Report:[" +
                                "number:[%s], " +
                                "orgName:[%s], " +
                                "reportPlanType:[%s], " +
                                "reportStatus:[%s]" +
                                "]",
                        number, orgName, reportPlanType, planStatus));

                filterReportDOList.add(needQueryReport);
            }
        }
        // If every report was filtered out, needSearch is cleared and the summary log below is
        // skipped.
        if (CollectionUtils.isEmpty(filterReportDOList)) {
            shrekReportDataQueryDTO.setNeedSearch(false);
            return;
        }

        // 打印logger
        String billStateStr = header.getBillStateList().stream().map(BillState::getName).collect(Collectors.joining(","));
        String reportStatusStr = header.getReportStatusList().stream().map(ReportStatus::getName).collect(Collectors.joining(","));
        String billNoStr = filterReportDOList.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
        logger.info(String.format("[SynthesisShrekQueryConditionProcessor] >>>>> Synthesis MultiDimension Query via bill state:[%s] and report status:[%s], then get reports:[%s]", billStateStr, reportStatusStr, billNoStr));

        //收集过滤后报告的期间
        List<Long> reportPeriodIdList = filterReportDOList.stream()
                .map(o -> o.getLong(String.join(".", "reportperiod", "id"))).distinct().collect(Collectors.toList());
        // The single TRUE flag the service set is replaced by null, and the effect flag list takes
        // both "0" and "1".
        shrekReportDataQueryDTO.setEffectFlag(null);
        shrekReportDataQueryDTO.setEffectFlags(Arrays.asList("0", "1"));
        // Every amount unit from the enum list is requested.
        shrekReportDataQueryDTO.setAmountUnitList(AmountUnit.getAmountUnitList());
        // The logging processor also prints this list, since it appends any report period list
        // that is not empty.
        shrekReportDataQueryDTO.setReportPeriodList(reportPeriodIdList);
    }
}

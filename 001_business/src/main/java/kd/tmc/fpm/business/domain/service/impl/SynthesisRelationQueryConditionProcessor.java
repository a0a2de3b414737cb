/*
 * Narrows a relational report-data query to the reports that an analysis header allows. It always
 * copies the header's status lists and discards the effect flag. For a detail template it switches
 * the query to the detail table and stops there. Otherwise it loads the head records of fpm_report
 * that match the header's bill states and plan statuses, the query's report type and org, the
 * header's body system and a main-table template. It drops summary plans that are not enabled,
 * then writes the remaining report ids onto the query, or sets needSearch to false when none
 * remain.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.property.ReportProp;

import org.apache.commons.collections4.CollectionUtils;

public class SynthesisRelationQueryConditionProcessor implements QueryConditionProcessor<ReportDataQueryObject> {

    private AnalysisHeader header;

    /**
     * Only the template type is read from this field.
     */
    public ReportTemplate template;

    public SynthesisRelationQueryConditionProcessor(AnalysisHeader header, ReportTemplate template) {
        this.template = template;
        this.header = header;
    }

    @Override
    public void beforeSearch(ReportDataQueryObject reportDataQueryObject) {
        reportDataQueryObject.setReportStatuss(header.getReportStatusList());
        reportDataQueryObject.setBillStateList(header.getBillStateList());
        // Any effect flag the caller set is discarded, for both template types.
        reportDataQueryObject.setEffectFlag(null);


        // The detail branch returns before any report lookup, so no report ids are set and
        // needSearch stays unchanged.
        if (template.getTemplateType().isDetail()) {
            //如果是明细表，我们查询时候要查询到明细表才行
            reportDataQueryObject.setMainTable(false);
            reportDataQueryObject.setTemplateType(TemplateType.DETAIL);
            return;
        }


        // Every condition is ANDed onto one filter. The status values are taken from the header's
        // enum lists, and the type, org and system values are compared for equality.
        QFilter qFilter = new QFilter("billstatus", "in",
                header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toSet()));
        qFilter.and(new QFilter("planstatus", "in",
                header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        qFilter.and(new QFilter("reportperiod.reporttype", "=", reportDataQueryObject.getReportTypeId()));
        qFilter.and(new QFilter("bodysys", "=", header.getBodySystemId()));
        qFilter.and(new QFilter("template.ismaintable", "=", "1"));
        qFilter.and(new QFilter("reportorg", "=", reportDataQueryObject.getReportOrgId()));
        // Only the head properties listed by ReportProp are loaded, and the keep test and the id
        // mapping below read fields from these records.
        DynamicObject[] needQueryReports = BusinessDataServiceHelper.load("fpm_report",
                String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{qFilter});
        if (needQueryReports == null || needQueryReports.length == 0) {
            //如果没有查询报告，那也不需要查数据，返回空的数据即可
            reportDataQueryObject.setNeedSearch(false);
            return;
        }
        //汇总计划的报告只保留启用的
        List<DynamicObject> filterReportDOList = new ArrayList<>(needQueryReports.length);
        for (DynamicObject needQueryReport : needQueryReports) {
            // A report is kept if its plan type is not "sumplan". A "sumplan" report is kept only
            // when its planstatus equals the ENABLE value, so a summary plan in any other status
            // is dropped.
            if (!"sumplan".equals(needQueryReport.getString("reportplantype")) ||
                    ReportStatus.ENABLE.getVal().equals(needQueryReport.getString("planstatus"))) {
                filterReportDOList.add(needQueryReport);
            }
        }
        // If every loaded report was filtered out, the data search is skipped, just as when none
        // were loaded.
        if (CollectionUtils.isEmpty(filterReportDOList)) {
            reportDataQueryObject.setNeedSearch(false);
            return;
        }
        //设置过滤后的报告id
        List<Long> reportIds = filterReportDOList.stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        // The ids of the reports that survived the filter replace any report ids already on the
        // query.
        reportDataQueryObject.setReportIdS(reportIds);
    }
}

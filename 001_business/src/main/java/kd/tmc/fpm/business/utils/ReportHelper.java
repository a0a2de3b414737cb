/*
 * Builds readable log text for report data rows, pairing each template dimension with its value.
 * When a fund plan system is given, member ids are shown as "name(id)". The report overload
 * prefixes the report's id and name and delegates to the list overload. The list overload calls
 * getMemberName for each dimension value, and null reports, lists and rows yield placeholder text
 * or are skipped instead of failing.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表日志工具：把报表数据按 "维度:成员名称" 的形式拼成便于阅读的日志文本
 */
public class ReportHelper {

    /**
     * 报表全部数据的日志信息
     */
    public static String getLoggerInfo(Report report, FundPlanSystem system) {
        if (report == null) {
            return "null";
        }
        // A report with no data list is logged with an empty list, so its text ends in "[]".
        List<ReportData> reportDataList = report.getReportDataList();
        return String.format("report[id=%s, name=%s] %s", report.getId(), report.getName(),
                getLoggerInfo(reportDataList == null ? Collections.emptyList() : reportDataList, system));
    }

    /**
     * 报表数据的日志信息
     */
    public static String getLoggerInfo(List<ReportData> reportDataList, FundPlanSystem system) {
        if (reportDataList == null) {
            return "[]";
        }
        // The buffer is sized at about 128 characters per row to limit regrowth while appending.
        StringBuilder builder = new StringBuilder(reportDataList.size() * 128);
        builder.append('[');
        for (ReportData reportData : reportDataList) {
            if (reportData == null) {
                continue;
            }
            builder.append("{id=").append(reportData.getId()).append(", dims={");
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            if (dimList != null && dimValList != null) {
                // Dimensions and values are paired by index, and pairing stops at the end of the
                // shorter list.
                for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
                    TemplateDim templateDim = dimList.get(i);
                    Object dimVal = dimValList.get(i);
                    builder.append(templateDim.getDimensionName()).append(':')
                            .append(getMemberName(system, templateDim, dimVal));
                    if (i < dimList.size() - 1) {
                        builder.append(", ");
                    }
                }
            }
            // Every row entry ends with "} ", so entries are separated by a space before the
            // closing bracket.
            builder.append("}, planAmt=").append(reportData.getPlanAmt())
                    .append(", originalPlanAmt=").append(reportData.getOriginalPlanAmt())
                    .append(", actAmt=").append(reportData.getActAmt())
                    .append(", lockAmt=").append(reportData.getLockAmt())
                    .append(", value=").append(reportData.getValue())
                    .append(", row=").append(reportData.getRow())
                    .append(", col=").append(reportData.getCol())
                    .append("} ");
        }
        builder.append(']');
        return builder.toString();
    }

    private static String getMemberName(FundPlanSystem system, TemplateDim templateDim, Object dimVal) {
        // The raw value is printed when there is no system, the value is not a Long id, the
        // dimension type is unknown or the dimension is a detail dimension.
        if (system == null || !(dimVal instanceof Long) || templateDim.getDimType() == null || templateDim.getDimType().isDetailDim()) {
            return String.valueOf(dimVal);
        }
        Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
        if (dimension == null) {
            return String.valueOf(dimVal);
        }
        DimMember member = dimension.getDimMemberById((Long) dimVal);
        // For example, id 1001 whose member is named "Cash" prints "Cash(1001)", and an id not
        // found in the dimension prints "1001".
        return Objects.isNull(member) ? String.valueOf(dimVal) : member.getName() + "(" + dimVal + ")";
    }
}

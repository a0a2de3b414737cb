/*
 * One-method contract for processing a list of report data; InnerCancelProcessServiceImpl changes
 * the items in place.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IVirtualDimMemberProcessService {

    /**
     * 处理虚拟维成员
     * @param reportDataList
     */
    void processVirtualDimMember(List<ReportData> reportDataList);
}

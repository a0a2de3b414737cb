/*
 * Splits each group whose report rows come from more than one report into one group per report id.
 * Groups that carry an exception, or whose rows all share one report id, pass through unchanged.
 * The call returns success whenever the list is not empty.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class MainChildReportGroupControlMatch extends AbstractControlMatch {
    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> groupReportDataResultList = new ArrayList<>(groupReportDataList.size() * 2);

        for (GroupReportData groupReportData : groupReportDataList) {
            if (groupReportData.hasException()) {
                groupReportDataResultList.add(groupReportData);
                continue;
            }
            // 按报表拆分分组数据
            List<ReportData> reportDataList = groupReportData.getReportDataList();
            Map<Long, List<ReportData>> mainChildDataMap = reportDataList.stream()
                    .collect(Collectors.groupingBy(ReportData::getReportId));

            // Example: rows with report ids 1, 1 and 2 give two entries, so the group becomes one
            // copy holding the two rows of report 1 and one copy holding the row of report 2.
            if (mainChildDataMap.size() <= 1) {
                groupReportDataResultList.add(groupReportData);
                continue;
            }

            Map<Long, List<ReportData>> mainChildOptionalDataMap = groupReportData.getOptionalReportDataList().stream()
                    .collect(Collectors.groupingBy(ReportData::getReportId));

            ReportData reportData = groupReportData.getReportData();
            for (Map.Entry<Long, List<ReportData>> entry : mainChildDataMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                ReportData currentRd = dataList.get(0);
                GroupReportData copy = groupReportData.copy();
                copy.setReportDataList(dataList);
                // Each copy gets only the optional rows of its own report, or an empty list if
                // there are none.
                copy.setOptionalReportDataList(mainChildOptionalDataMap.getOrDefault(entry.getKey(), Collections.emptyList()));
                // 子表的情况下可能没有reportData
                if (Objects.nonNull(reportData) && Objects.equals(currentRd.getReportId(), reportData.getReportId())) {
                    copy.setReportData(reportData);
                }
                // The detail-dimension bitmap is carried over only to copies for a non-main
                // report, and only when the original group had matched detail.
                if (!currentRd.isMainTable() && groupReportData.isMatchedDetail()) {
                    copy.setDetailDimBitMap(groupReportData.getDetailDimBitMap());
                }
                groupReportDataResultList.add(copy);
            }
        }
        return success(groupReportDataResultList);
    }

}

/*
 * Logs the conditions of a report data query as one comma-separated line before the search and
 * changes nothing on the query object.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

public class RelationQueryConditionLogProcessorImpl implements QueryConditionProcessor<ReportDataQueryObject> {

    private static final Log logger = LogFactory.getLog(RelationQueryConditionLogProcessorImpl.class);

    @Override
    public void beforeSearch(ReportDataQueryObject reportDataQueryObject) {
        StringBuilder sb = new StringBuilder();
        List<Dimension> dimIdList = reportDataQueryObject.getDimIdList();
        List<List<Object>> dimValList = reportDataQueryObject.getDimValList();
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            for (int i = 0; i < dimIdList.size(); i++) {
                Dimension dimension = dimIdList.get(i);
                // Values are matched to dimensions by index, so dimValList must be at least as
                // long as dimIdList. Example: dimensions A and B with values [1, 2] and [3], plus
                // an effect flag of true, give "A:[1, 2],B:[3],EffectFlag:true".
                sb.append(dimension.getNumber()).append(":").append(dimValList.get(i)).append(",");
            }
        }

        if (EmptyUtil.isNoEmpty(reportDataQueryObject.getReportStatus())) {
            sb.append("ReportStatus:").append(reportDataQueryObject.getReportStatus().getName()).append(",");
        }
        if (EmptyUtil.isNoEmpty(reportDataQueryObject.getEffectFlag())) {
            sb.append("EffectFlag:").append(reportDataQueryObject.getEffectFlag()).append(",");
        }
        if (EmptyUtil.isNoEmpty(reportDataQueryObject.getReportStatuss())) {
            // The status list is logged under the same ReportStatus label as the single status,
            // with its names joined by "、".
            sb.append("ReportStatus:").append(reportDataQueryObject.getReportStatuss().stream().map(ReportStatus::getName).collect(Collectors.joining("、"))).append(",");
        }
        if (sb.length() > 0) {
            // Drops the trailing comma; an empty builder is left as it is.
            sb.deleteCharAt(sb.length() - 1);
        }
        logger.info("查询条件：{}", sb.toString());
    }

    @Override
    public int getOrder() {
        // The largest possible order value puts this processor after every processor with a
        // smaller order when processors are sorted ascending.
        return Integer.MAX_VALUE;
    }
}

/*
 * Deletes summary plans together with the original reports listed in their originalreportids
 * field. Plan ids are gathered first, and only that field is loaded for those plans. Every listed
 * report id is parsed into one set, and those reports are deleted. The plans themselves are
 * deleted last.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 报表汇总方案删除操作
 */
public class ReportSumPlanDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Ids are read as Long, so the same values serve the in filter and the final plan delete.
        Object[] pks = Arrays.stream(dynamicObjects).map(data -> {
            return data.getLong("id");
        }).toArray();

        // Only originalreportids is loaded, since nothing else is needed to find the reports to
        // delete.
        DynamicObject[] reportIdDys = TmcDataServiceHelper.load("fpm_reportplansum", "originalreportids", new QFilter[]{new QFilter("id", "in", pks)});
        if (Objects.nonNull(reportIdDys)) {
            Set<Long> reportIdSet = new HashSet<>(8);
            for (DynamicObject reportIdDy : reportIdDys) {
                String reportId = reportIdDy.getString("originalreportids");
                // Plans with no listed reports add nothing and are skipped.
                if (reportId == null || reportId.trim().isEmpty()) {
                    continue;
                }
                // The original report ids are split on commas; blank parts are skipped and a
                // non-numeric part makes Long.valueOf throw. The set merges reports shared by several plans.
                reportIdSet.addAll(Arrays.stream(reportId.split(",")).filter(s -> !s.trim().isEmpty())
                        .map(s -> Long.valueOf(s.trim())).collect(Collectors.toSet()));
            }
            Long[] reportIdArr = reportIdSet.toArray(new Long[0]);
            // Deletes the original reports by primary key through the fpm_report entity type.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fpm_report"), reportIdArr);
        }
        // Deletes the plans after their reports.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fpm_reportplansum"), pks);
    }
}

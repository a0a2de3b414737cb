/*
 * Loads report entries (entity fpm_report) by main dimension entry id. It selects the report id
 * and each entry's id, locked amount and actual amount, and wraps the rows in a BatchDataSet of
 * SimpleReportData.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * @Description 模板数据加载服务
 */
public class SimpleReportDataQueryService implements IInspectDataQueryService<SimpleReportData> {

    @Override
    public BatchDataSet<SimpleReportData> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        // Unchecked cast: the caller must supply a List of Long entry ids under reportDataIdList.
        // These ids are matched against maindimentry.id, not against the report id.
        List<Long> reportDataIdList = (List<Long>) inspectQueryParam.getValue("reportDataIdList");
        QFilter qFilter = new QFilter(String.join(".", "maindimentry", "id"), "in", reportDataIdList);
        String selectFields = String.join(",", "id", "maindimentry.id", "maindimentry.lockamt", "maindimentry.realamt");
        new QFilter(String.join(".", "maindimentry", "id"), "in", reportDataIdList);
        // No ordering is requested.
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("SimpleReportDataQueryService.queryMainData", "fpm_report",
                    selectFields, new QFilter[]{qFilter}, "");

        return new BatchDataSet<>(SimpleReportData.class, mainEntryDataSet);
    }
}

/*
 * Reads adjustment rows from the fpm_reportplan_adjust entity, optionally narrowed to the given
 * original report data ids, and maps each row into a ReportChangeDataQueryResult. Each result
 * holds the original report data id, the current adjustment amount and the adjusted plan amount.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportChangeDataQueryService implements IReportChangeDataQueryService {
    @Override
    public List<ReportChangeDataQueryResult> queryReportData(ReportChangeDataQueryObject queryObject) {
        List<QFilter> qFilterList = new ArrayList<>(16);

        // 关联源头报表ID
        List<Long> reportDataIdList = queryObject.getReportDataIdList();
        // A null or empty id list adds no filter, so the query then covers every record of the
        // entity.
        if (!CollectionUtils.isEmpty(reportDataIdList)){
            qFilterList.add(new QFilter("main_originalreportdataid", "in", reportDataIdList));
        }

        // 查询字段
        String idProp = String.join(".", "main_entryentity", "id");
        // The field names go into a set and are joined with commas into one select string; their
        // order does not matter because each value is read back by name.
        Set<String> entryPropertySet = new HashSet<>();
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        entryPropertySet.add("main_originalreportdataid");
        entryPropertySet.add("main_currentadjustamt");
        entryPropertySet.add("main_adjustedplanamt");

        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("reportchange.queryMainData",
                "fpm_reportplan_adjust", String.join(",",entryPropertySet),
                qFilterList.toArray(new QFilter[0]), "");

        List<ReportChangeDataQueryResult> resultList = new ArrayList<>(16);
        // Each row becomes its own result with no grouping, so several rows for the same original
        // id give several results; an empty data set yields an empty list, not null.
        while (mainEntryDataSet.hasNext()){
            Row rowData = mainEntryDataSet.next();
            ReportChangeDataQueryResult reportDataQueryResult = new ReportChangeDataQueryResult();
            // 源头报表数据ID
            reportDataQueryResult.setOriginalReportDataId(rowData.getLong("main_originalreportdataid"));
            // 本次调整数据
            reportDataQueryResult.setAdjustAmt(rowData.getBigDecimal("main_currentadjustamt"));

            // 调整后计划金额
            reportDataQueryResult.setAfterAdjustAmt(rowData.getBigDecimal("main_adjustedplanamt"));
            resultList.add(reportDataQueryResult);
        }

        return resultList;
    }
}

/*
 * Loads the execution records (entity fpm_executeplan) of the context's plan system for one report
 * period and a list of report orgs, created no later than a given time, and wraps them in a
 * BatchDataSet of AmtConsistencyExecRecord. The org ids, period id and cut-off time come from the
 * param keys reportOrgId, reportPeriodId and createTime, while the system id comes from the
 * context.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * @Description 执行台账金额一致性查询服务
 */
public class AmountConsistencyQueryService implements IInspectDataQueryService<AmtConsistencyExecRecord> {

    @Override
    public BatchDataSet<AmtConsistencyExecRecord> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        String selectFields = String.join(",", "id", "billno", "matchedreportdataids", "planexecuteop", "deleteflag", "realamt", "bodysys", "bodysys.id", "subjectmem.id", "reportorg.id");
        // Unchecked cast: the caller must put a List of Long org ids under reportOrgId.
        List<Long> orgIdList = (List<Long>) inspectQueryParam.getValue("reportOrgId");
        Long reportPeriodId = inspectQueryParam.getLongValue("reportPeriodId");
        Date createTime = inspectQueryParam.getDateValue("createTime");
        // 若传入组织或传入期间为空则不查询。
        if (EmptyUtil.isEmpty(orgIdList) || EmptyUtil.isEmpty(reportPeriodId)) {
            // An empty org list or a missing period yields an empty batch set with no backing
            // DataSet, so no database call is made.
            return new BatchDataSet<>(AmtConsistencyExecRecord.class);
        }
        // 过滤条件1. 所属体系 2. 期间 3. 组织 4. 未删除 5. 创建时间 <=
        QFilter qFilter = new QFilter("bodysys", "=", inspectContext.getSystem().getId())
                .and(new QFilter("reportperiod", "=", reportPeriodId))
                .and(new QFilter("reportorg", "in", orgIdList))
                .and(new QFilter("deleteflag", "=", "0"))
                .and(new QFilter("createtime", "<=", createTime));

        // Rows come back ordered by createtime, and the selected fields include the matched report
        // data ids and the body system both as a value and as its id.
        DataSet dataSet = QueryServiceHelper.queryDataSet("AmountConsistencyQueryService.query", "fpm_executeplan", selectFields, new QFilter[]{qFilter}, "createtime");
        return new BatchDataSet<>(AmtConsistencyExecRecord.class, dataSet);
    }
}

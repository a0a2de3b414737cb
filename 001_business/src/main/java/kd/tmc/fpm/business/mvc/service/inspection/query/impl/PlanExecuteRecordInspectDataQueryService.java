/*
 * Loads the undeleted execution records (fpm_executeplan) of the context's plan system whose
 * report period is among the period members of the inspection date range and whose report org lies
 * in the inspection org scope. It returns the bill id, business entity, bill code, record id,
 * entry and amount fields as a BatchDataSet of BillNotExistExecRecord.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * @Description 资金计划关联及执行查询服务
 */
public class PlanExecuteRecordInspectDataQueryService implements IInspectDataQueryService<BillNotExistExecRecord> {

    /**
     * 支持BatchDataSet
     * @param inspectContext 校验算法上下文
     * @param inspectQueryParam 校验数据查询参数
     */
    @Override
    public BatchDataSet<BillNotExistExecRecord> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {

        //查询指定时间范围内的执行记录;
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        // With no period members in the range there is nothing to match, so an empty batch set
        // with a null DataSet is returned before any query runs.
        Set<Long> allPeriodMemberIdList = inspectDateRange.getAllPeriodMemberIdList();
        if (allPeriodMemberIdList.size() == 0) {
            return new BatchDataSet<>(BillNotExistExecRecord.class, null, 0);
        }
        //体系范围
        QFilter qFilter = new QFilter("bodysys", "=", inspectContext.getSystem().getId());
        qFilter.and(new QFilter("reportperiod", "in", allPeriodMemberIdList));
        //组织范围
        Set<Long> inspectReportOrgScope = inspectContext.getInspectReportOrgScope();
        // An empty org scope means no restriction was chosen. It is replaced by the ids of all
        // members of the system's main org dimension, so the org in-filter is never built from an
        // empty set.
        if (inspectReportOrgScope.size() == 0) {
            Dimension orgDimension = inspectContext.getSystem().getMainDimensionByDimType(DimensionType.ORG);
            inspectReportOrgScope = orgDimension.getAllDimMemberList().stream()
                    .map(DimMember::getId).collect(Collectors.toSet());
        }
        qFilter.and(new QFilter("reportorg", "in", inspectReportOrgScope));
        //未删除
        qFilter.and(new QFilter("deleteflag", "=", '0'));
        //单据id、单据业务实体、单据编码、执行记录id、分录内码、分录类型、实际金额、下达金额、执行操作
        String selectFields = String.join(",", "bizbillid", "billbizetype", "bizbillcode", "id", "entryid", "entrytypenumber"
                , "realamt", "releasedamt", "planexecuteop");
        // No sort order is requested, and the query is named inspectionLog.queryBillNotExist.
        DataSet rows = QueryServiceHelper.queryDataSet("inspectionLog.queryBillNotExist", "fpm_executeplan",
                selectFields, new QFilter[]{qFilter}, "");
        return new BatchDataSet<>(BillNotExistExecRecord.class, rows, 1000);
    }

}

/*
 * Finds the ids of business bills of a given entity type whose period field falls within the
 * context's inspection date range, and returns them as a BatchDataSet of Long. The period field
 * name is not fixed. It is taken from the bill match rule's mapping for the system's main period
 * dimension, so the rule decides which bill property is compared against the dates.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * @Description 业务单据数据查询服务
 */
public class BusinessBillInspectDataQueryService implements IInspectDataQueryService<Long> {

    /**
     * 业务单据的查询只查询id，且只支持BatchDataSet
     * @param inspectContext 校验算法上下文
     * @param inspectQueryParam 校验数据查询参数
     */
    @Override
    public BatchDataSet<Long> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        BillMatchRule billMatchRule = (BillMatchRule) inspectQueryParam.getValue("matchRule");
        FundPlanSystem system = inspectContext.getSystem();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        //通过规则的映射与体系的维度，找到期间维度的映射对象
        MatchMapping periodMatchMapping = billMatchRule.getMappings().stream()
                .filter(matchMapping -> Objects.equals(matchMapping.getDimId(), periodDim.getId()))
                .findFirst().get();
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        // Both bounds are inclusive, running from the range's minimum start date to its maximum
        // end date.
        QFilter qFilter = new QFilter(periodMatchMapping.getBizProp(), ">=", inspectDateRange.getMinStartDate())
                .and(periodMatchMapping.getBizProp(), "<=", inspectDateRange.getMaxEndDate());
        // The entity queried is whatever name the caller passes under entityType. Only id is
        // selected and no order is requested.
        DataSet dataSet = QueryServiceHelper.queryDataSet("BusinessBillInspectDataQueryService.query",
                inspectQueryParam.getStringValue("entityType")
                , "id", new QFilter[]{qFilter}, null);
        return new BatchDataSet<>(Long.class, dataSet, 1000);
    }
}

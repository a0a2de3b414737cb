package kd.tmc.fpm.business.mvc.service.inspection.query;

import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * @Description 校验数据加载服务
 */
public interface IInspectDataQueryService<T> {
    /**
     * 数据查询集合需要并且只支持BatchDataSet
     * 实例化时create需要注意多线程环境下的安全问题。
     * @param inspectContext 校验算法上下文
     * @param inspectQueryParam 校验数据查询参数
     */
    BatchDataSet<T> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam);
}

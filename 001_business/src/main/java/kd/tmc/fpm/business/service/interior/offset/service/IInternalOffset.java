package kd.tmc.fpm.business.service.interior.offset.service;

import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;

/**
 * @Desc 根据策略将匹配的数据进行抵消
 */
public interface IInternalOffset{
    // 执行抵消算法
    public InnerCancelRecord execInternalOffset();
}

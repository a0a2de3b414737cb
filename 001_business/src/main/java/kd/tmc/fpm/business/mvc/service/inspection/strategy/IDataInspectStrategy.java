package kd.tmc.fpm.business.mvc.service.inspection.strategy;

import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 数据巡检相关业务逻辑
 *
 */
public interface IDataInspectStrategy {

    /**
     * 统一数据业务处理
     */
    InspectControlResult handler(InspectParam inspectParam);

}

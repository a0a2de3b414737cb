package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * Two-phase control flow: prepare returns execution record ids, and callers later pass those ids
 * to commit or rollback.
 */
public interface IControlExecuteManager {

    /**
     *
     * @param context 业务上下文
     * @param dtos 传入参数 list
     * @return 控制结果 dto
     */
    ControlResult prepare(ControlContext context, List<ControlExcuteServiceLogParamDTO> dtos);

    /**
     * 提交 api
     * @param result 对外返回执行记录 id 集合，若只有一个也是集合
     */
    void commit(List<Long> result);

    /**
     * 回滚，取消占用/刷卡
     * @param param  执行记录id
     */
    void rollback(List<Long> param);
}

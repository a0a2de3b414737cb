package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;

/**
 * Description: 管控通用服务
 */
public interface IControlService {


    /**
     * 管控纯模型层
     * @param controlParamDTO 参数对象
     * @return
     */
    FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO);
}

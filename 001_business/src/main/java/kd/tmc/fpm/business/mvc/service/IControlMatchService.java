/*
 * Declares how control data is matched for parameters whose scheme control execution records
 * already exist. It returns the matched results as a list wrapped in FpmOperateResult.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;

public interface IControlMatchService {

    /**
     * 方案控制执行记录存在的情况下，匹配出对应控制数据
     * @param params 入参
     * @return 控制数据
     */
    FpmOperateResult<List<MatchDataResultDTO>> getMatchedData(List<MatchDataParamDTO> params);
}

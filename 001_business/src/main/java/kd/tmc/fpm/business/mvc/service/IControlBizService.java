/*
 * Declares balance queries for plan control. They return a BalanceResult built from a list of
 * control parameter DTOs plus a map from string keys to dimension and detail types, and a separate
 * query returns balance detail.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 占用/刷卡 API
 */
public interface IControlBizService {

    @Deprecated
    BalanceResult queryBalance(List<ControlExcuteServiceLogParamDTO> balanceQueryDTOS, Map<String, BalanceResultInfo.DimensionAndDetailType> sumFieldInfoMap);


    /**
     * Same as the deprecated overload, but it also receives the ControlContext of the current
     * control call.
     */
    BalanceResult queryBalance(ControlContext context,
                               List<ControlExcuteServiceLogParamDTO> balanceQueryDTOS,
                               Map<String, BalanceResultInfo.DimensionAndDetailType> sumFieldInfoMap);


    BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam);
}

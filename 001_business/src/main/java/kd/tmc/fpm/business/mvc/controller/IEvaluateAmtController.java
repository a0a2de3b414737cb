/*
 * Contract for evaluable-amount pages: two loaders taking separate parameter DTOs, a detail loader
 * keyed by sum plan id, plan id and a list of detail parameters, and a save that persists an
 * ApprovedAmountRecord.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;

public interface IEvaluateAmtController {

    /**
     * 加载待审预批可评估金额
     * @param evalLoadParamDTO
     */
    void load(EvalLoadParamDTO evalLoadParamDTO);

    /**
     * 加载待审批可评估金额
     * @param evalLoadParamDTO
     */
    void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO evalLoadParamDTO);

    /**
     * 保存控制口径
     * @param approvedAmountRecord
     */
    void save(ApprovedAmountRecord approvedAmountRecord);

    void loadWaitApprovedAmountDetailInfo(Long sumPlanId, Long planId, List<EvalDetailParamDTO> paramDTOList);
}

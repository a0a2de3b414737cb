/*
 * Declares the management-layer evaluation operations, and every result comes back inside
 * FpmOperateResult so callers can check for success. It loads a record from a parameter DTO, loads
 * amounts waiting for approval, saves a record, and loads waiting-approval detail for one summary
 * plan id and record id.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

public interface IEvaluateAmtManageService {

	FpmOperateResult<ApprovedAmountRecordMore> load(EvalLoadParamDTO evalLoadParamDTO);

	FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO);

	FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord);

	FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> loadWaitApprovedAmountDetailInfo(Long sumPlanId, Long recordId, List<EvalDetailParamDTO> waitApprovedAmountDetailDTOS);

}

/*
 * Declares the business side of approved-amount evaluation. It loads ApprovedAmountRecord objects
 * and their detail rows, saves a record, loads amounts waiting for approval and their detail,
 * queries the next lower level for given ids, and groups sub-budgets that share a main control
 * range. The three load overloads differ by input. An entity id with grouping dimensions and a
 * flag returns a record. A summary plan id, a record id and a history flag return detail rows. A
 * parameter DTO returns an ApprovedAmountRecordMore.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

public interface IEvaluateAmtBizService {

	ApprovedAmountRecord load(Long entityId, List<String> groupDims, boolean groupByDim);

	List<ApprovedAmountAmtDetailInfo> load(Long sumPlanId, Long recordId, Boolean isHistory);

	ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO);

	FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord);

	List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO);

	List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long sumPlanId, List<Long> ids);

	List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> waitApprovedAmountDetailDTOS, boolean isSumPlan);

	/**
	 * 分组生成主控范围相同的子预算列表
	 * @param subReports 子预算
	 * @param evalReport 评估对象
	 */
	List<MainSubReport> groupMainSubReport(List<Report> subReports, ApprovedAmountRecord evalReport);
}

/*
 * Loads and saves amount-approval records for a summary plan record, and prepares the rows waiting
 * for approval. Both pending-row loaders follow the same order. First they build a map of existing
 * approval details keyed by report data id, then fetch the rows to fill in. Next they add details
 * queried downward for any top-level row or direct child missing from the map. Only then do they
 * copy approved values onto the rows, so the map must be complete before updateInfo runs. Finally
 * every row gets the custom dimension order map of the plan's system.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtManageService;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class EvaluateAmtManageServiceImpl implements IEvaluateAmtManageService {

    private IEvaluateAmtBizService evaluateAmtBizService = new EvaluateAmtBizServiceImpl();

    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    /**
     * Obtained from the service factory when the object is built; it supplies the per-system
     * custom dimension order map that is attached to every returned row.
     */
    private ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);

    @Override
    public FpmOperateResult<ApprovedAmountRecordMore> load(EvalLoadParamDTO evalLoadParamDTO) {

        ApprovedAmountRecordMore approvedAmountRecordMore = evaluateAmtBizService.load(evalLoadParamDTO);
        // An empty result from the biz service becomes an error result with a localized message:
        // the approval record is missing, or the selected cell has no summary plan data.
        if (EmptyUtil.isEmpty(approvedAmountRecordMore)) {
            return FpmOperateResult.error(ResManager.loadKDString("金额核定记录不存在或选中的单元格没有对应的汇总编制数据","EvaluateAmtManageServiceImpl_0","tmc-fpm-business", new Object[0]));
        }
        return FpmOperateResult.success(approvedAmountRecordMore);
    }

    @Override
    public FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        // FALSE asks for non-detail approval records of this approval id; the map is keyed by
        // report data id.
        Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap = getExistsLongApprovedAmountAmtDetailInfoMap(waitApprovedAmountAmtDTO.getSumRecordId(), waitApprovedAmountAmtDTO.getApprovalId(), Boolean.FALSE);

        // 根据汇总编制记录主键获取汇总方案的状态，如果是生效中的方案，则标记为生效并传入全部报表数据id
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(waitApprovedAmountAmtDTO.getSumRecordId());
        // The enable flag and the full id set must be on the DTO before the biz call below,
        // because that call receives the DTO and may read them.
        if (sumPlanRecord.getReportStatus() == ReportStatus.ENABLE) {
            waitApprovedAmountAmtDTO.setEnable(true);
            waitApprovedAmountAmtDTO.setAllReportDataIds(detailInfoMap.keySet());
        }

        // 1、根据主表信息，查询需要填报的数据
        List<WaitApprovedAmountAmtInfoResultDTO> resultDTOList = evaluateAmtBizService.loadWaitApprovedAmountAmtInfo(waitApprovedAmountAmtDTO);

        // 2、填充反方向查询的数据
        addSubApprovalRecordToMapIfNotApproved(waitApprovedAmountAmtDTO.getSumRecordId(), detailInfoMap, resultDTOList);

        // Runs after the downward query so that rows without their own approval record still pick
        // up values found one level down.
        updateInfo(detailInfoMap, resultDTOList);

        // 自定义维度次序
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanRecord.getSystemId());

        // The same map instance is shared by all returned rows.
        resultDTOList.forEach(dto -> dto.setCustomDimSeqMap(customDimSeqMap));
        return FpmOperateResult.success(resultDTOList);
    }

    @Override
    public FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord) {
        return evaluateAmtBizService.save(approvedAmountRecord);
    }


    @Override
    public FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> loadWaitApprovedAmountDetailInfo(Long sumRecordId,
                                                                                                       Long sumReportDataId,
                                                                                                       List<EvalDetailParamDTO> evalDetailParamDTOs) {
        // 查询所拥有的核定记录
        Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap = getExistsLongApprovedAmountAmtDetailInfoMap(sumRecordId, sumReportDataId, Boolean.TRUE);

        // The plan record supplies both the status, turned into the enabled boolean below, and the
        // system id used for the dimension order.
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumRecordId);

        // 1、根据主表信息，查询需要填报的数据
        List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOS = evaluateAmtBizService.loadWaitApprovedAmountDetailInfo(evalDetailParamDTOs, sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);

        // 2、填充反方向查询的数据
        addSubApprovalRecordToMapIfNotApproved(sumRecordId, detailInfoMap, waitApprovedAmountAmtInfoResultDTOS);

        updateInfo(detailInfoMap, waitApprovedAmountAmtInfoResultDTOS);

        // 自定义维度次序
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanRecord.getSystemId());

        waitApprovedAmountAmtInfoResultDTOS.forEach(dto -> dto.setCustomDimSeqMap(customDimSeqMap));

        return FpmOperateResult.success(waitApprovedAmountAmtInfoResultDTOS);
    }


    /**
     * Collectors.toMap throws IllegalStateException if two approval records share a report data
     * id.
     */
    private Map<Long, ApprovedAmountAmtDetailInfo> getExistsLongApprovedAmountAmtDetailInfoMap(Long sumRecordId, Long approvalId, Boolean isDetail) {
        // 查询所拥有的核定记录
        List<ApprovedAmountAmtDetailInfo> load = evaluateAmtBizService.load(sumRecordId, approvalId, isDetail);

        // 转成 Map 对象
        return load.stream().collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, Function.identity()));
    }

    /**
     * Visits only the top-level rows and their direct children; deeper descendants are not
     * updated. The amount returned by updateDetailInfo is not used here.
     */
    private void updateInfo(Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap, List<WaitApprovedAmountAmtInfoResultDTO> resultDTOList) {
        for (WaitApprovedAmountAmtInfoResultDTO info : resultDTOList) {

            // 一级
            updateDetailInfo(detailInfoMap, info);

            List<WaitApprovedAmountAmtInfoResultDTO> children = info.getChildren();
            if (EmptyUtil.isEmpty(children)) continue;

            for (int i = 0; i < children.size(); i++) {
                WaitApprovedAmountAmtInfoResultDTO child = children.get(i);

                updateDetailInfo(detailInfoMap, child);
            }
        }

    }

    /**
     * A row without an approval record keeps its evaluate amount, gets its report data's original
     * plan amount as the original evaluate amount, and the method returns zero. Otherwise the
     * row's amount, reason, fill user and original amount are overwritten from the record, and the
     * previous amount is returned. Example: a row at 100 with a record approved at 80 ends at 80,
     * and the method returns 100.
     */
    private BigDecimal updateDetailInfo(Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap, WaitApprovedAmountAmtInfoResultDTO info) {
        Long reportDataId = info.getReportData().getId();
        ApprovedAmountAmtDetailInfo approvedAmountAmtDetailInfo = detailInfoMap.get(reportDataId);
        if (EmptyUtil.isEmpty(approvedAmountAmtDetailInfo)) {
            info.setOriginalEvaluateAmt(info.getReportData().getOriginalPlanAmt());
            return BigDecimal.ZERO;
        }
        BigDecimal evaluateAmt = info.getEvaluateAmt();
        //核定金额
        info.setEvaluateAmt(approvedAmountAmtDetailInfo.getApprovedAmt());
        //核定调整说明
        info.setEvalAdjustReason(approvedAmountAmtDetailInfo.getEvalAdjustReason());
        //核定填报人
        info.setFillUser(approvedAmountAmtDetailInfo.getFillUser());
        info.setOriginalEvaluateAmt(approvedAmountAmtDetailInfo.getOriginalApprovedAmt());

        return evaluateAmt;
    }


    /**
     * 对 Map 中尚无核定信息的报表数据（含下级），向下查询核定子表信息并放入 Map 对象中<p/>
     *
     * @param sumRecordId                        汇总编制记录id
     * @param detailInfoMap                      核定子表信息 MAP 对象
     * @param waitApprovedAmountAmtInfoResultDTOS 待核定金额记录方案，一级，二级编号
     */
    private void addSubApprovalRecordToMapIfNotApproved(Long sumRecordId, Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap,
                                                        List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOS) {
        // Gathers ids of top-level rows and direct children that have no approval record yet; 32
        // is only the starting capacity.
        List<Long> downReportDataIdList = new ArrayList<>(32);
        for (WaitApprovedAmountAmtInfoResultDTO resultDTO : waitApprovedAmountAmtInfoResultDTOS) {
            ReportData reportData = resultDTO.getReportData();
            Long reportDataId = reportData.getId();
            if (!detailInfoMap.containsKey(reportDataId)) {
                downReportDataIdList.add(reportDataId);
            }

            List<WaitApprovedAmountAmtInfoResultDTO> children = resultDTO.getChildren();
            if (EmptyUtil.isEmpty(children)) continue;

            for (WaitApprovedAmountAmtInfoResultDTO child : children) {
                ReportData childRd = child.getReportData();
                Long childRdId = childRd.getId();
                if (!detailInfoMap.containsKey(childRdId)) {
                    downReportDataIdList.add(childRdId);
                }
            }
        }

        // Looks up approval details one level down for the collected ids.
        List<ApprovedAmountAmtDetailInfo> detailInfoList = evaluateAmtBizService.queryDirectionDownLevel(sumRecordId, downReportDataIdList);

        // Downward details are reset to look unedited: the reason is empty, the fill user is 0,
        // and the original amount equals the approved amount. Example: approved 50 gives the row
        // an evaluate amount and original amount of 50. toMap throws on duplicate report data ids.
        Map<Long, ApprovedAmountAmtDetailInfo> amtDetailInfoMap = detailInfoList.stream().map(t -> {
            t.setEvalAdjustReason("");
            t.setFillUser(0L);
            t.setOriginalApprovedAmt(t.getApprovedAmt());
            return t;
        }).collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, Function.identity()));

        // putAll adds entries for the missing ids; a key already in the map would be replaced.
        detailInfoMap.putAll(amtDetailInfoMap);
    }
}

/*
 * Actual-occupation strategy. It clears error records when needed, creates one withholding plan
 * execute record for each parameter that matched report data, and then asks the delegate to
 * complete the update info before the execute manager saves it.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @Description 实际占用（实单下发）：为每个匹配成功的控制参数创建一条预扣减的执行记录
 */
public class ActualWriteControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public ActualWriteControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    /**
     * 创建占用执行记录，预扣减金额记入额度缓存，并补全关联数据的差量
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        logger.info("删除异常数据。。。。。");
        // Runs before any record is created, so the deletions go into the same update info as the
        // new records.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        logger.info("参数：{}", CommonUtils.getSubListForSize(controlExecuteParamList, 20));
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 未匹配到编制数据的参数不生成记录
            if (Objects.isNull(controlExecuteParam.getReportData())) {
                continue;
            }
            PlanExecuteRecord planExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            controlUpdateInfo.addSavePlanExecuteRecord(planExecuteRecord);
        }
        // Completes the update info after all records are added, because the completion works on
        // the full set of new records.
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }
}

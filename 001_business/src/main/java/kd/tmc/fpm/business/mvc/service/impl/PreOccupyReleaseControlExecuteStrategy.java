/*
 * Expands release execute params so that each param is paired with one outstanding pre-occupy
 * record. beforeDoControl gathers non-deleted PRE_OCCUPY_WRITE records with a non-zero unreleased
 * amount from trace infos of the context's entity type and the params' bills. It groups those
 * records by the delegate's group key. Each param takes the first record in its group, and a copy
 * is made for each further record. The release amount on each param is set to the negated
 * unreleased amount, and params still lacking an original execute record are removed.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * <p>
 * 预占释放控制策略
 * </p>
 *
 **/
public class PreOccupyReleaseControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public PreOccupyReleaseControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // Only trace infos whose bill id belongs to one of the current params are considered
        // below.
        Set<Long> bizBillIds = controlExecuteParamList.stream().map(ControlExecuteParam::getBillBizInfo).map(BillBizInfo::getBillId).collect(Collectors.toSet());
        //  按分组键归集释放业务对应的预占执行记录
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        Map<String, List<PlanExecuteRecord>> planExecuteRecordMap = controlTraceInfoMap.values().stream().filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(controlTraceInfo -> Objects.equals(controlTraceInfo.getEntityType(), controlContext.getEntityType()))
                .filter(controlTraceInfo -> bizBillIds.contains(controlTraceInfo.getBillId()))
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(p -> !p.getDeleteStatus())
                .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE)
                // 排除未释放金额为0的记录
                .filter(p -> p.getUnReleaseAmt().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.groupingBy(p -> controlStrategyDelegate.getGroupKey(p.getBillBizInfo(), p.getMatchRuleId())));

        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        // 新增新的执行参数
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // Params are grouped by match rule and records by match rule id. The two keys must be
            // equal for a record to pair with a param.
            String groupKey = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
            List<PlanExecuteRecord> planExecuteRecordList = planExecuteRecordMap.getOrDefault(groupKey, Collections.emptyList());
            if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                continue;
            }
            // 第一个使用本体
            fillMatchInfo(controlExecuteParam, planExecuteRecordList.get(0));
            // 其他均创建拷贝对象
            for (int i = 1; i < planExecuteRecordList.size(); i++) {
                ControlExecuteParam copy = controlExecuteParam.copy();
                fillMatchInfo(copy, planExecuteRecordList.get(i));
                newParam.add(copy);
            }
        }
        // 合并新的参数列表
        controlExecuteParamList.addAll(newParam);
        // 移除原始执行记录不存在的
        controlExecuteParamList.removeIf(next -> Objects.isNull(next.getOriginalPlanExecuteRecord()));
    }

    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord){
        controlStrategyDelegate.fillMatchInfo(controlExecuteParam, planExecuteRecord);
        // 设置本次占用金额为释放金额
        controlExecuteParam.setActAmount(planExecuteRecord.getUnReleaseAmt().negate(), true);
    }
}

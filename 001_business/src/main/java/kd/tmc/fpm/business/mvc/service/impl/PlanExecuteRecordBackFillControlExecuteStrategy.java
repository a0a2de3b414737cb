/*
 * Decorator around another control execute strategy. Before the wrapped strategy runs, it matches
 * each execute parameter of a reversing operation to the earlier execute records that the
 * operation reverses. beforeDoControl reads the trace infos from the shared controlContext and
 * picks the non-deleted records of the current entity type and bills whose op type is the one
 * being reversed. It groups these by the delegate's group key and fills each parameter from its
 * group, copying the parameter when the group holds several records. Parameters left without an
 * original plan execute record are removed in both beforeDoControl and validate before the call is
 * passed on.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 预占执行记录反填处理
 */
public class PlanExecuteRecordBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public PlanExecuteRecordBackFillControlExecuteStrategy(AbstractControlExecuteStrategy abstractControlExecuteStrategy) {
        super(abstractControlExecuteStrategy);
    }

    /**
     * 预占执行记录反填
     */
    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();

        // Bill ids of the current parameters; below, only trace infos of these bills are kept.
        Set<Long> bizBillIds = controlExecuteParamList.stream()
                .map(ControlExecuteParam::getBillBizInfo)
                .map(BillBizInfo::getBillId)
                .collect(Collectors.toSet());
        // 按关联预占记录id分组的执行记录
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        // Every non-deleted record that points to another record through its relate record id,
        // taken from all trace infos whatever their bill and keyed by that id. fillMatchInfo looks
        // this map up by a matched record's own id to find the records related to it.
        Map<Long, List<PlanExecuteRecord>> relatePlanExecuteRecordMap = controlTraceInfoMap.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                // 关联预占id不为空
                .filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                // 去除删除的
                .filter(p -> !p.getDeleteStatus())
                .distinct()
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));

        // Candidate records keyed the same way as the parameters, by bill info and match rule, so
        // each parameter finds its records with one lookup. getFilterType limits them to the write
        // kind that the current operation reverses.
        Map<String, List<PlanExecuteRecord>> planExecuteRecordMap = controlTraceInfoMap.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                // 是当前的单据类型
                .filter(controlTraceInfo -> Objects.equals(controlTraceInfo.getEntityType(), controlContext.getEntityType()))
                // 属于当前执行参数中的单据
                .filter(controlTraceInfo -> bizBillIds.contains(controlTraceInfo.getBillId()))
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                // 去除删除的
                .filter(p -> !p.getDeleteStatus())
                // 只处理与当前执行行为相关的子执行记录
                .filter(p -> p.getExecuteOpType() == getFilterType())
                .distinct()
                .collect(Collectors.groupingBy(p -> controlStrategyDelegate.getGroupKey(p.getBillBizInfo(), p.getMatchRuleId())));

        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 将系统分配的拆分信息匹配到对应的执行参数中
            String groupKey = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(),
                    controlExecuteParam.getMatchRule());
            List<PlanExecuteRecord> planExecuteRecordList = planExecuteRecordMap.getOrDefault(groupKey,
                    Collections.emptyList());
            // A parameter with no candidates gets no match here, and unless it already carries an
            // original record, the removeIf below drops it.
            if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                // 没有对应的执行记录，跳过
                logger.info("没有对应的预占执行记录。。。");
                continue;
            }
            // 填充执行服务使用的相关字段
            fillMatchInfo(controlExecuteParam, planExecuteRecordList.get(0), relatePlanExecuteRecordMap);

            // 拆分产生多个匹配信息则复制参数
            for (int i = 1; i < planExecuteRecordList.size(); i++) {
                // The first record filled the parameter itself, and each further record fills a
                // copy. Three records under one key therefore end as the original parameter plus
                // two copies, three parameters in all.
                ControlExecuteParam copy = controlExecuteParam.copy();
                // 填充执行服务使用的相关字段
                fillMatchInfo(copy, planExecuteRecordList.get(i), relatePlanExecuteRecordMap);
                // Copies are held in newParam and appended only after the loop, because adding to
                // the list while the for-each loop iterates it would throw
                // ConcurrentModificationException. So the copies are not revisited, and the list
                // must be modifiable.
                newParam.add(copy);
            }
        }
        // 追加新生成的参数
        controlExecuteParamList.addAll(newParam);

        // Removes every parameter whose original plan execute record is still null, so the wrapped
        // strategy never sees an unmatched parameter.
        controlExecuteParamList.removeIf(next -> Objects.isNull(next.getOriginalPlanExecuteRecord()));

        // The wrapped strategy runs only after matching and pruning, so it works on the filled and
        // copied parameters.
        abstractControlExecuteStrategy.beforeDoControl();
    }

    /**
     * 校验过滤集合删除 originalPlanExecuteRecord == null
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // Validation likewise passes on only the parameters that have an original plan execute
        // record.
        controlExecuteParamList.removeIf(next -> Objects.isNull(next.getOriginalPlanExecuteRecord()));
        return abstractControlExecuteStrategy.validate();
    }

    /**
     * Applies the delegate's match filling, then attaches the records whose relate record id
     * equals this record's id, or an empty list when there are none.
     */
    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord,
                               Map<Long, List<PlanExecuteRecord>> relatePlanExecuteRecordMap) {
        controlStrategyDelegate.fillMatchInfo(controlExecuteParam, planExecuteRecord);
        controlExecuteParam.setRelatePlanExecuteRecordList(
                relatePlanExecuteRecordMap.getOrDefault(planExecuteRecord.getId(), Collections.emptyList()));
    }

    /**
     * Maps the current reversing operation to the op type of the records it undoes: a pre-occupy
     * delete or release looks for PRE_OCCUPY_WRITE records, and a release or cancel looks for
     * WRITE records. Any other op type throws KDBizException, and a null op type makes the switch
     * throw NullPointerException. It is called inside the stream filter once per candidate record,
     * so when there are no candidates it never runs and nothing is thrown.
     */
    private PlanExecuteOpType getFilterType() {
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        switch (planExecuteOpType) {
            case PRE_OCCUPY_DELETE:
            case PRE_OCCUPY_RELEASE:
                return PlanExecuteOpType.PRE_OCCUPY_WRITE;
            case RELEASE:
            case CANCEL:
                return PlanExecuteOpType.WRITE;
            default:
                throw new KDBizException("unKnow reverse PlanExecuteOpType" + planExecuteOpType.getNumber());
        }
    }
}

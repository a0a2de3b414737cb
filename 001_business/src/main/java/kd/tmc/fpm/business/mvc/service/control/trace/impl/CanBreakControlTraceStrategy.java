/*
 * Root strategy that loads upstream trace data for each bill in the batch. For every system of a
 * bill it asks the trace service for the bill's trace info. A bill whose first trace entry is the
 * bill itself is removed from the batch. Otherwise the execute records of the first entry that has
 * any are added to the bill's ControlTraceBroke, along with the trace id of the first record. It
 * changes no ids itself and leaves that to strategies that wrap it.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 可断链链路策略
 */
public class CanBreakControlTraceStrategy extends AbstractControlStrategy {

    /**
     * Looked up once per instance from the service factory.
     */
    private IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

    public CanBreakControlTraceStrategy(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        super(controlContext, controlExecuteParamList);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo) {
        if (EmptyUtil.isEmpty(billBizInfoList)) {
            return;
        }
        this.fillControlTraceBrokeFromControlTraceInfo(billBizInfoList);
    }

    private void fillControlTraceBrokeFromControlTraceInfo(List<BillBizInfo> billBizInfoList) {
        // The broke map is shared with wrappers, so the data is loaded only on the first call; a
        // later call with another batch reuses it.
        if (MapUtils.isNotEmpty(billControlTraceBroke)) {
            return;
        }
        Map<Long, AccountMember> accountMemberMap = new HashMap<>(256);
        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        while (iterator.hasNext()) {
            BillBizInfo billBizInfo = iterator.next();
            // Each bill gets an entry even when it has no systems, so readers find a broke with no
            // record rather than nothing.
            ControlTraceBroke controlTraceBroke = billControlTraceBroke.computeIfAbsent(billBizInfo.getBillId(), k -> new ControlTraceBroke(billBizInfo));
            Set<Long> systemIds = billSystemMap.get(billBizInfo.getBillId());
            if (EmptyUtil.isEmpty(systemIds)) {
                continue;
            }
            for (Long systemId : systemIds) {
                List<ControlTraceInfo> controlTraceInfoList = controlTraceService.getControlTraceInfo(billBizInfo, systemId);
                if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                    continue;
                }
                ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(0);
                // A matching id and entity type means the bill already starts its own trace, so it
                // is dropped from the batch and its other systems are not checked.
                if (Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId())
                        && Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType())) {
                    iterator.remove();
                    break;
                }
                // 取第一个有执行记录的链路信息
                List<PlanExecuteRecord> executeRecordList = null;
                // The empty loop stops at the first entry that has records; for example, record
                // lists [], [r1, r2], [r3] stop at index 1 and use r1 and r2. If all are empty,
                // the last empty list is left and the next check skips this system.
                for (int i = 0; i < controlTraceInfoList.size() && EmptyUtil.isEmpty(executeRecordList = controlTraceInfoList.get(i).getExecuteRecordList()); i++) {
                }
                if (EmptyUtil.isEmpty(executeRecordList)) {
                    continue;
                }
                for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
                    controlTraceBroke.addReportOrgId(planExecuteRecord.getReportOrgId());
                    controlTraceBroke.addAmount(planExecuteRecord.getActAmount());
                    Long subjectId = planExecuteRecord.getSubjectId();
                    // On a miss, every subject member of this system is cached at once.
                    if (!accountMemberMap.containsKey(subjectId)) {
                        FundPlanSystem system = controlContext.getSystem(systemId);
                        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                        Map<Long, AccountMember> subjectMap = subjectDim.getAllDimMemberList().stream().map(AccountMember.class::cast)
                                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
                        accountMemberMap.putAll(subjectMap);
                    }
                    controlTraceBroke.addFlowType(accountMemberMap.get(subjectId).getFlowType());
                }
                // Only the first system with records sets the trace id; records from later systems
                // still add their amounts, orgs and flow types.
                if (!controlTraceBroke.isExistRecord()) {
                    controlTraceBroke.setExistRecord(true);
                    controlTraceBroke.setControlTraceId(executeRecordList.get(0).getControlTraceId());
                }
            }
        }
    }
}

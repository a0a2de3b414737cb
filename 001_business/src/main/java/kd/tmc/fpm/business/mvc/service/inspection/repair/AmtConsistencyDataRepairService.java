/*
 * Repairs an amount-consistency inspection by rerunning the execute-plan record recovery over the
 * inspected system and periods, then marks the inspection log and its consistency log entries as
 * repaired. The reset runs first and the status updates follow only if it returns without
 * throwing, so a failed reset leaves the log status untouched.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.upgrade.ExecutePlanRecordRecoverUpgradeService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class AmtConsistencyDataRepairService implements IInspectDataRepair {

    private final IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public void inspectDataRepair(RepairContext repairContext) {
        // 数据修复
        doRepair(repairContext);
        // 更新状态
        updateStatus(repairContext);
    }

    /**
     * Limits the reset to the context's single system; report type ids are the distinct period
     * type ids of every period member in the inspected range, so members from monthly and weekly
     * periods give two ids, while the period set holds the member ids themselves.
     */
    private void doRepair(RepairContext repairContext) {
        DataResetConfig dataResetConfig = new DataResetConfig();
        dataResetConfig.setResetData(true);
        dataResetConfig.getSystemIds().add(repairContext.getSystem().getId());
        InspectDateRange inspectDateRange = repairContext.getInspectDateRange();
        List<PeriodMember> allPeriodMemberList = inspectDateRange.getAllPeriodMemberList();
        Set<Long> periodTypeId = allPeriodMemberList.stream()
                .map(PeriodMember::getPeriodTypeId)
                .collect(Collectors.toSet());
        dataResetConfig.setReportTypeIds(periodTypeId);
        dataResetConfig.setPeriodSet(inspectDateRange.getAllPeriodMemberIdList());
        ExecutePlanRecordRecoverUpgradeService executePlanRecordRecoverUpgradeService = new ExecutePlanRecordRecoverUpgradeService(dataResetConfig);
        // The recovery service receives the whole config at construction, so every setting above
        // must be in place before this call.
        executePlanRecordRecoverUpgradeService.updateData();
    }

    private void updateStatus(RepairContext repairContext) {
        // Both updates are keyed by the same inspection log id and bind parameters in the order
        // repaired-result number, then id.
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.INSPECTION_LOG_REPAIR_RESULT_UPDATE,
                Collections.singletonList(repairContext.getInspectionLogId()), (t, d) -> {
                    d.add(InspectionRepairResult.REPAIRED.getNumber());
                    d.add(t);
                });
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.INSPECTION_CONSISTENCY_LOG_ENTRY_REPAIR_RESULT_UPDATE,
                Collections.singletonList(repairContext.getInspectionLogId()), (t, d) -> {
                    d.add(InspectionRepairResult.REPAIRED.getNumber());
                    d.add(t);
                });
    }
}

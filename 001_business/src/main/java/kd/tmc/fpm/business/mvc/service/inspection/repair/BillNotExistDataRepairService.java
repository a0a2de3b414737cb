/*
 * Repairs execution records whose source bill no longer exists. The listed records, and the
 * release records that point to them as their original, are soft-deleted. The plan amounts of the
 * periods that their matched report data belongs to are then rebuilt from the remaining records.
 * Finally the inspection log entries are marked repaired, and so is the log itself once no entry
 * is pending. Deletion, recovery and status updates run in one transaction, so a failure in any
 * step rolls back the whole repair.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.upgrade.ExecutePlanRecordRecoverUpgradeService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 源单不存在的执行记录修复：
 * 删除源单不存在的执行记录及其释放记录，再按剩余执行记录恢复受影响期间的计划表额度，最后更新巡检日志的修复状态
 */
public class BillNotExistDataRepairService implements IInspectDataRepair {

    private static final Log logger = LogFactory.getLog(BillNotExistDataRepairService.class);

    private final IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public void inspectDataRepair(RepairContext repairContext) {
        // An empty or missing id list means nothing to repair, and returning here also leaves the
        // inspection log status untouched.
        List<Long> execRecordIdList = repairContext.getExecRecordIdList();
        if (EmptyUtil.isEmpty(execRecordIdList)) {
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            // Any exception marks the transaction for rollback and is rethrown, so the soft delete
            // is never committed without the amount recovery and the status update.
            try {
                doRepair(repairContext, execRecordIdList);
                updateStatus(repairContext, execRecordIdList);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void doRepair(RepairContext repairContext, List<Long> execRecordIdList) {
        // 源单不存在的执行记录，以及以其为原始记录的释放记录
        QFilter recordFilter = new QFilter("id", "in", execRecordIdList)
                .or(new QFilter("originalrecordid", "in", execRecordIdList));
        // Only records with deleteflag "0" are picked up, so a second run over the same ids
        // deletes nothing.
        DynamicObjectCollection recordColl = QueryServiceHelper.query("fpm_executeplan", "id,matchedreportdataids",
                new QFilter[]{recordFilter, new QFilter("deleteflag", "=", "0")});
        // Even when every record is already deleted, inspectDataRepair still goes on to
        // updateStatus, so the log entries are still marked repaired.
        if (EmptyUtil.isEmpty(recordColl)) {
            logger.info("源单不存在修复：执行记录{}均已删除", execRecordIdList);
            return;
        }
        List<Long> deleteRecordIds = recordColl.stream().map(dy -> dy.getLong("id")).distinct().collect(Collectors.toList());
        Set<Long> matchedReportDataIds = new HashSet<>(16);
        for (DynamicObject record : recordColl) {
            String matchedIds = record.getString("matchedreportdataids");
            if (EmptyUtil.isEmpty(matchedIds)) {
                continue;
            }
            // matchedreportdataids is a comma-separated id list; blank parts are skipped and each
            // part is trimmed, e.g. "11, 12,,13" gives 11, 12 and 13. A non-numeric part throws
            // NumberFormatException, which rolls the whole repair back.
            Arrays.stream(matchedIds.split(",")).filter(EmptyUtil::isNoEmpty)
                    .map(s -> Long.valueOf(s.trim())).forEach(matchedReportDataIds::add);
        }
        logger.info("源单不存在修复：删除执行记录{}", deleteRecordIds);
        // Soft delete: the row stays but fdeleteflag becomes "1", which the recovery below filters
        // out when it sums execution records.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_executeplan set fdeleteflag=? where fid=?",
                deleteRecordIds, (id, params) -> {
                    params.add("1");
                    params.add(id);
                });
        if (EmptyUtil.isEmpty(matchedReportDataIds)) {
            return;
        }
        // 按剩余执行记录恢复受影响期间的计划表额度
        Set<Long> periodIds = loadReportData(new ArrayList<>(matchedReportDataIds)).stream()
                .map(ReportData::getReportPeriodId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(periodIds)) {
            return;
        }
        // Reset is switched on and the scope is narrowed to the context's system and the collected
        // periods. The recovery runs after the soft delete inside the same transaction, so its
        // sums leave out the deleted records.
        DataResetConfig dataResetConfig = new DataResetConfig();
        dataResetConfig.setResetData(true);
        dataResetConfig.getSystemIds().add(repairContext.getSystem().getId());
        dataResetConfig.setPeriodSet(periodIds);
        new ExecutePlanRecordRecoverUpgradeService(dataResetConfig).updateData();
    }

    /**
     * 更新已修复执行记录的修复状态，全部修复后更新巡检日志的修复状态
     */
    private void updateStatus(RepairContext repairContext, List<Long> execRecordIdList) {
        Long inspectionLogId = repairContext.getInspectionLogId();
        // Parameters are bound as repair result, inspection log id, execution record id, and this
        // must match the placeholder order of the constant statement.
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE,
                execRecordIdList, (execRecordId, params) -> {
                    params.add(InspectionRepairResult.REPAIRED.getNumber());
                    params.add(inspectionLogId);
                    params.add(execRecordId);
                });
        // Looks for any entry of this log still in PENDING status; if one exists, the log itself
        // stays unrepaired until later repairs finish the rest.
        QFilter pendingFilter = new QFilter("id", "=", inspectionLogId)
                .and(String.join(".", "entry_exec_record", "e_exec_repairresult"), "=", InspectionRepairResult.PENDING.getNumber());
        if (QueryServiceHelper.exists("fpm_inspection_log", new QFilter[]{pendingFilter})) {
            return;
        }
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.INSPECTION_LOG_REPAIR_RESULT_UPDATE,
                Collections.singletonList(inspectionLogId), (logId, params) -> {
                    params.add(InspectionRepairResult.REPAIRED.getNumber());
                    params.add(logId);
                });
    }

    /**
     * Loads report data by id and converts it through ReportHelper so that doRepair can read
     * getReportPeriodId from it.
     */
    private List<ReportData> loadReportData(List<Long> reportDataIds) {
        IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(reportDataIds);
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
    }
}

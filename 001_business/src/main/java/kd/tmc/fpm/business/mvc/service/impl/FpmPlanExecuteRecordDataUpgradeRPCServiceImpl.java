/*
 * Adds occupy entries to old plan execution records that have none. updateData pages through
 * fpm_executeplan by ascending id, fetching 800 ids at a time, and loads each page in full. It
 * builds one hold entry row per matched report data through initialOldDataHoldEntry and saves only
 * the changed records. It stops and logs the totals when a page comes back empty.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.ExecutePlanOpTypeEnum;

/**
 * 升级旧版数据, 为没有占用分录的执行记录补充占用分录.
 */
public class FpmPlanExecuteRecordDataUpgradeRPCServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(FpmPlanExecuteRecordDataUpgradeRPCServiceImpl.class);

    /**
     * Page size for each id query. It also limits how many records are loaded and saved in one
     * round.
     */
    private static final int DEFAULT_PAGE_SIZE = 800;

    @Override
    public void updateData() {
        int historyDataSize = 0;
        int upgradeDataSize = 0;
        // 每次处理升级主键ID数据结束ID
        Long lastId = 0L;
        // 分页处理数据
        while (true) {
            // Keyset paging: each query starts after the last id of the previous page. Because of
            // this, records left without entries are not fetched again and the loop ends. Records
            // with id 0 or below are never fetched.
            QFilter pageFilter = new QFilter("id", ">", lastId);
            // 过滤出没有占用分录的旧数据
            QFilter qFilter = QFilter.isNull(String.join(".",
                    "hold_entryentity","id"));
            // The query is ordered by id, so the last row of a page holds its largest id.
            DynamicObjectCollection execPlanIdDyColl = QueryServiceHelper.query("fpm_executeplan",
                    "id", new QFilter[]{pageFilter, qFilter}, "id", DEFAULT_PAGE_SIZE);
            if (EmptyUtil.isEmpty(execPlanIdDyColl)) {
                logger.info("执行计划记录-历史数据升级, 共处理历史数据[{}]条, 数据升级[{}]条", historyDataSize, upgradeDataSize);
                return;
            }
            // For example, if a page holds ids 5 to 804, lastId becomes 804 and the next query
            // asks for id > 804.
            lastId = execPlanIdDyColl.get(execPlanIdDyColl.size() - 1).getLong("id");
            // historyDataSize counts every record seen, while upgradeDataSize counts only the
            // saved ones.
            historyDataSize += execPlanIdDyColl.size();
            DynamicObject[] execPlanDOArr = TmcDataServiceHelper.load(execPlanIdDyColl.stream()
                            .map(dy -> dy.getLong("id"))
                            .toArray(Long[]::new),MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
            List<DynamicObject> waitSaveData = new ArrayList<>(execPlanDOArr.length);
            for (DynamicObject execPlanDO : execPlanDOArr) {
                DynamicObjectCollection holdEntryColl = execPlanDO.getDynamicObjectCollection("hold_entryentity");
                // The emptiness check is repeated on the loaded object. Records whose conversion
                // yields no matched report data are left unsaved.
                if (EmptyUtil.isEmpty(holdEntryColl) && initialOldDataHoldEntry(execPlanDO)) {
                    waitSaveData.add(execPlanDO);
                }
            }
            if (EmptyUtil.isNoEmpty(waitSaveData)) {
                SaveServiceHelper.save(waitSaveData.toArray(new DynamicObject[0]));
                upgradeDataSize += waitSaveData.size();
            }
        }
    }

    /**
     * Returns false, leaving the record untouched, when no report data matched. Otherwise it adds
     * one hold entry per matched report data and returns true.
     */
    private boolean initialOldDataHoldEntry(DynamicObject execPlanDO) {
        PlanExecuteRecord planExecuteRecord = PlanExecuteRecordConverter.converterToExecuteRecord(execPlanDO);
        // 构建为空, 不处理
        if (EmptyUtil.isEmpty(planExecuteRecord.getMatchedReportDataList())) {
            return false;
        }

        DynamicObjectCollection holdEntryColl = execPlanDO.getDynamicObjectCollection("hold_entryentity");
        for (ReportData reportData : planExecuteRecord.getMatchedReportDataList()) {
            DynamicObject holdEntryRowDO = holdEntryColl.addNew();
            holdEntryRowDO.set("hold_reportdataid", reportData.getId());
            // 锁定金额
            ExecutePlanOpTypeEnum executeOpType = ExecutePlanOpTypeEnum.get(execPlanDO.getString("planexecuteop"));
            // The lock amount is realamt only for pre-occupy operations, and zero otherwise. The
            // value is passed through the report data's getReportActAmount before it is stored.
            boolean isPreemptedExecuteOp = ExecutePlanOpTypeEnum.isPreemptedExecuteOp(executeOpType);
            BigDecimal holdLockAmt = isPreemptedExecuteOp ? execPlanDO.getBigDecimal("realamt") : BigDecimal.ZERO;
            holdEntryRowDO.set("hold_holdlockamt", reportData.getReportActAmount(holdLockAmt));
            // 占用金额
            boolean isWriteExecuteOp = ExecutePlanOpTypeEnum.isWriteExecuteOp(executeOpType);
            // The occupy amount is realamt only for write operations. For example, a write record
            // with realamt 100 gets getReportActAmount(100) as occupy amount and
            // getReportActAmount(0) as lock amount.
            BigDecimal holdActAmt = isWriteExecuteOp ? execPlanDO.getBigDecimal("realamt") : BigDecimal.ZERO;
            holdEntryRowDO.set("hold_holdactamt", reportData.getReportActAmount(holdActAmt));
        }

        return true;
    }

}

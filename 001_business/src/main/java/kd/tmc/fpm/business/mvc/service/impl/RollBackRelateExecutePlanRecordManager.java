/*
 * Supplies the rollback behaviour for two hooks of RelateExecutePlanRecordManager. Every related
 * plan execute record is marked FAILURE, and only records in WITHHOLDING status are flagged
 * deleted. All state comes from the constructor and is passed unchanged to the superclass.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Map;

import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class RollBackRelateExecutePlanRecordManager extends RelateExecutePlanRecordManager {

    public RollBackRelateExecutePlanRecordManager(ControlUpdateInfo controlUpdateInfo, ControlAmountCache controlAmountCache, Map<Long, PlanExecuteRecord> planExecuteRecordMap, Map<Long, ReportData> reportDataMap) {
        super(controlUpdateInfo, controlAmountCache, planExecuteRecordMap, reportDataMap);
    }

    @Override
    protected void updatePlanExecuteStatus(PlanExecuteRecord relateRecord) {
        relateRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
    }

    @Override
    protected void updateDeleteStatus(PlanExecuteRecord relateRecord) {
        // Records in any status other than WITHHOLDING keep their current delete status.
        if (relateRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
            relateRecord.setDeleteStatus(Boolean.TRUE);
        }
    }
}

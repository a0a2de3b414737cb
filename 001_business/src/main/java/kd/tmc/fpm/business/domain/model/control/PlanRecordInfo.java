/*
 * Wraps one PlanExecuteRecord for comparison, copying at construction its bill id, entity type,
 * report type, operation type and actual amount, plus a DimensionCombination built from the
 * record. isMatch compares two wrappers only through their dimension combinations. The copied
 * fields are snapshots: later setter calls on the record do not change them, though the record
 * itself stays referenced.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 *执行记录
 *
 */
public class PlanRecordInfo {

    /**
     * The record, its execute status and its billBizInfo must be non-null, since the log call and
     * field reads dereference them.
     */
    public PlanRecordInfo(PlanExecuteRecord planExecuteRecord) {
        logger.info("执行记录:{},状态:{}",planExecuteRecord,planExecuteRecord.getExecuteStatus().getValue());
        this.planExecuteRecord = planExecuteRecord;
        this.billId = planExecuteRecord.getBillBizInfo().getBillId();
        this.dimensionCombination = new DimensionCombination(planExecuteRecord);
        // Taken from the dimension combination built from the record, not from the record's own
        // getReportOrgId.
        this.reportOrgId = dimensionCombination.getReportOrgId();
        this.reportTypeId = planExecuteRecord.getReportTypeId();
        this.planExecuteOpType = planExecuteRecord.getExecuteOpType();
        this.entityName = planExecuteRecord.getBillBizInfo().getEntityType();
        this.actAmt = planExecuteRecord.getActAmount();
    }

    public Long getBillId() {
        return billId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public DimensionCombination getDimensionCombination() {
        return dimensionCombination;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }
    public String getEntityName() {
        return entityName;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }



    private Long billId;

    private String entityName;
    private Long reportOrgId;

    private Long reportTypeId;

    private BigDecimal actAmt;

    private DimensionCombination dimensionCombination;

    private PlanExecuteRecord planExecuteRecord;

    private PlanExecuteOpType planExecuteOpType;

    private static Log logger= LogFactory.getLog(PlanRecordInfo.class);


    /**
     * Delegates wholly to DimensionCombination.isMatch; the argument must be non-null.
     */
    public boolean isMatch(PlanRecordInfo planRecordInfo){
        return this.dimensionCombination.isMatch(planRecordInfo.getDimensionCombination());
    }

}

package kd.tmc.fpm.business.domain.model.inspection;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * 核查出异常的计划执行记录，及其异常类型
 */
public class PlanRecordInfo {

    /**
     * 执行记录id
     */
    private Long id;

    /**
     * 执行记录编号
     */
    private String recordNumber;

    /**
     * 异常类型
     */
    private InspectErrorType inspectErrorType;

    /**
     * Takes the id and number of the record; the record itself is not kept.
     */
    public static PlanRecordInfo getInstance(PlanExecuteRecord planExecuteRecord, InspectErrorType inspectErrorType) {
        PlanRecordInfo planRecordInfo = new PlanRecordInfo();
        // planExecuteRecord must not be null. Id and number are copied now, so later changes to
        // the record are not reflected.
        planRecordInfo.id = planExecuteRecord.getId();
        planRecordInfo.recordNumber = planExecuteRecord.getRecordNumber();
        planRecordInfo.inspectErrorType = inspectErrorType;
        return planRecordInfo;
    }

    public Long getId() {
        return id;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public InspectErrorType getInspectErrorType() {
        return inspectErrorType;
    }

    /**
     * The same record found twice with the same error type counts once in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlanRecordInfo that = (PlanRecordInfo) o;
        // recordNumber is not part of equality. Two infos with the same id and type but different
        // numbers are equal, and so are two null-id infos with the same type.
        return Objects.equals(id, that.id) && inspectErrorType == that.inspectErrorType;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, as HashSet and HashMap require.
        return Objects.hash(id, inspectErrorType);
    }
}

/*
 * Groups the positive execution records linked to one negative original record for over-budget
 * control, and keeps a running total of their actual amounts. The constructor sets the original
 * first and then feeds the first related record through addRelateRecord. Later records must go
 * through the same method so the list and the total stay in step.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Description: 超预算控制，记录正负记录关联
 *
 */
public class RelateRecord {

    public RelateRecord(PlanExecuteRecord relateRecord, PlanExecuteRecord originalRecord) {
        this.originalRecord = originalRecord;
        // Must run after the original is assigned, because addRelateRecord reads the original's
        // id; a null first record is simply skipped.
        addRelateRecord(relateRecord);
    }

    /**
     * 总金额
     */
    private BigDecimal realAmount = BigDecimal.ZERO;

    /**
     * 正记录
     */
    private List<PlanExecuteRecord> relateRecordList = new ArrayList<>(8);

    /**
     * 负记录
     */
    private PlanExecuteRecord originalRecord;


    public final void addRelateRecord(PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(planExecuteRecord)) {
            return;
        }

        // originalRecord and its id must be non-null here, otherwise this line or the equals call
        // throws NullPointerException.
        Long id = originalRecord.getId();
        // Only records that point back to this original are kept; others are dropped without
        // notice. Example: original id 10, a record with originalRecordId 10 and actAmount 30
        // raises realAmount from 0 to 30, while one with originalRecordId 11 changes nothing.
        if (id.equals(planExecuteRecord.getOriginalRecordId())) {
            relateRecordList.add(planExecuteRecord);
            realAmount = realAmount.add(planExecuteRecord.getActAmount());
        }
    }

    public PlanExecuteRecord getOriginalRecord() {
        return this.originalRecord;
    }

    /**
     * Swapping the original does not re-check the records already in the list or recompute
     * realAmount.
     */
    public void setOriginalRecord(PlanExecuteRecord originalRecord) {
        this.originalRecord = originalRecord;
    }

    /**
     * Returns the live list; adding to it directly bypasses the realAmount total.
     */
    public List<PlanExecuteRecord> getRelateRecordList() {
        return this.relateRecordList;
    }

    public BigDecimal getRealAmount() {
        return this.realAmount;
    }

    @Override
    public String toString() {
        return "RelateRecord{" +
                "realAmount=" + realAmount +
                ", relateRecordList=" + relateRecordList +
                ", originalRecord=" + originalRecord +
                '}';
    }
}

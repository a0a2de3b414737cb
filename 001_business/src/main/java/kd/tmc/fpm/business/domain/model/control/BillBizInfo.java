/*
 * Holds one business bill row as a serializable value: the bill id, number and entity type, the
 * entry id when data is read from an entry, and the property values read by a match rule. Identity
 * is the triple of entity type, bill id and entry id, so hash sets and map keys merge objects that
 * describe the same row.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 业务单据信息：单据id、编号、单据类型、分录id及业务取数规则取到的业务属性
 */
public class BillBizInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务单据id
     */
    private Long billId;

    /**
     * 业务单据编号
     */
    private String billNo;

    /**
     * 业务单据类型（实体标识）
     */
    private String entityType;

    /**
     * 业务取数规则映射分录的分录id，按单据头取数时为空
     */
    private Long entryId;

    /**
     * 业务属性
     */
    private List<BizProps> bizProps = new ArrayList<>(8);

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public List<BizProps> getBizProps() {
        return bizProps;
    }

    /**
     * Replaces the list reference itself, dropping the empty list created with the object; passing
     * null leaves getBizProps returning null.
     */
    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }

    /**
     * 同一单据类型、单据id、分录id视为同一业务单据行，业务属性不参与比较
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillBizInfo that = (BillBizInfo) o;
        // Bill number and properties are not compared, so two objects for the same row with
        // different property lists are equal; a null entry id matches only another null entry id.
        return Objects.equals(billId, that.billId) && Objects.equals(entityType, that.entityType)
                && Objects.equals(entryId, that.entryId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects land in the same
        // hash bucket.
        return Objects.hash(billId, entityType, entryId);
    }

    @Override
    public String toString() {
        return "BillBizInfo{" +
                "billId=" + billId +
                ", billNo='" + billNo + '\'' +
                ", entityType='" + entityType + '\'' +
                ", entryId=" + entryId +
                ", bizProps=" + bizProps +
                '}';
    }
}

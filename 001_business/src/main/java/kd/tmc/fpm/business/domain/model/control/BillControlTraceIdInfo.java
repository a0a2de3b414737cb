/*
 * Holds one link between a business bill, its entity type and a control trace id, plus a record id
 * of its own. Equality ignores that record id, so two links to the same bill, type and trace count
 * as duplicates.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Objects;

public class BillControlTraceIdInfo {
    private Long id;
    private Long businessBillId;
    private String entityType;
    private Long controlTraceId;

    public BillControlTraceIdInfo() {

    }

    /**
     * Arguments come in the order id, businessBillId, entityType, controlTraceId; the two Long ids
     * on either side of entityType are easy to swap by mistake.
     */
    public BillControlTraceIdInfo(Long id, Long businessBillId, String entityType, Long controlTraceId) {
        this.id = id;
        this.businessBillId = businessBillId;
        this.controlTraceId = controlTraceId;
        this.entityType = entityType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getBusinessBillId() {
        return businessBillId;
    }

    public void setBusinessBillId(Long businessBillId) {
        this.businessBillId = businessBillId;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillControlTraceIdInfo that = (BillControlTraceIdInfo) o;
        return Objects.equals(businessBillId, that.businessBillId) && Objects.equals(entityType, that.entityType) && Objects.equals(controlTraceId, that.controlTraceId);
    }

    @Override
    public int hashCode() {
        // Hashes only the three fields equals compares, keeping hashCode consistent with equals;
        // id is left out of both.
        return Objects.hash(businessBillId, entityType, controlTraceId);
    }

    @Override
    public String toString() {
        return "BillControlTraceIdInfo{" +
                "id=" + id +
                ", businessBillId=" + businessBillId +
                ", entityType='" + entityType + '\'' +
                ", controlTraceId=" + controlTraceId +
                '}';
    }
}

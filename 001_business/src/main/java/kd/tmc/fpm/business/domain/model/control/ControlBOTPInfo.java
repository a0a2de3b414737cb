/*
 * Describes one bill reached while tracing conversions between upstream and downstream bills: its
 * id, entity type, entry id and trace level. Level is left out of equality and hashing, so in a
 * set or as a map key the same bill row found at several levels collapses to one element.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单据转换(BOTP)追溯信息：上下游单据的id、单据类型、分录id及追溯层级
 */
public class ControlBOTPInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据id
     */
    private Long id;

    /**
     * 单据类型
     */
    private String entityType;

    /**
     * 分录id
     */
    private Long entryId;

    /**
     * 追溯层级，当前单据为-1，越往上游越大
     */
    private Integer level;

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

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Level is an Integer wrapper, so an object that was never set reports null rather than the -1
     * used for the current bill.
     */
    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * 层级不参与比较：同一单据、同一分录在不同层级查到时视为同一条追溯信息
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ControlBOTPInfo that = (ControlBOTPInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(entityType, that.entityType)
                && Objects.equals(entryId, that.entryId);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares; leaving level out keeps equal objects in the
        // same hash bucket.
        return Objects.hash(id, entityType, entryId);
    }

    @Override
    public String toString() {
        // Level is printed even though equals ignores it, so two equal objects can print
        // differently.
        return "ControlBOTPInfo{" +
                "id=" + id +
                ", entityType='" + entityType + '\'' +
                ", entryId=" + entryId +
                ", level=" + level +
                '}';
    }
}

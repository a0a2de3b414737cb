/*
 * Holds one dimension value, made of a dimension id, a type and a value, which
 * EvalDimensionCombination sorts, compares and hashes.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 内抵维度取值信息
 */
public class EvalDimensionVal implements Serializable {

    private Long dimensionId;
    private DimensionType dimensionType;
    /**
     * Typed as Object, so equality uses the value's own equals: a Long 1 and an Integer 1 count as
     * different.
     */
    private Object value;


    public EvalDimensionVal() {
    }

    public EvalDimensionVal(Long dimensionId, DimensionType dimensionType, Object value) {
        this.dimensionId = dimensionId;
        this.dimensionType = dimensionType;
        this.value = value;
    }


    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Shallow copy: the value reference is shared, so a mutable value changed through one copy
     * shows in the other. setValue on the copy replaces the value only there.
     */
    public EvalDimensionVal copy(){
        return new EvalDimensionVal(dimensionId, dimensionType, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EvalDimensionVal that = (EvalDimensionVal) o;
        // All three fields take part, matching hashCode; combination equality and contains depend
        // on this.
        return Objects.equals(dimensionId, that.dimensionId)
            && dimensionType == that.dimensionType
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionId, dimensionType, value);
    }

    @Override
    public String toString() {
        return "EvalDimensionVal{" +
            "dimensionId=" + dimensionId +
            ", dimensionType=" + dimensionType +
            ", value=" + value +
            '}';
    }
}

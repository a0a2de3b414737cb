/*
 * Serializable holder for a report type that a control strategy applies to: its id, number, name,
 * period type and optional detail period type. It has no logic beyond getters, setters and
 * toString.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 管控策略适用的编报类型
 */
public class ReportType implements Serializable {

    /**
     * An explicit serialVersionUID keeps serialized instances readable across builds as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * 编报周期
     */
    private PeriodType periodType;

    /**
     * 明细期间类型，为空表示编报类型没有明细期间
     */
    private PeriodType detailPeriodType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        // Setting null means the report type has no detail period.
        this.detailPeriodType = detailPeriodType;
    }

    @Override
    public String toString() {
        return "ReportType{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", periodType=" + periodType +
                ", detailPeriodType=" + detailPeriodType +
                '}';
    }
}

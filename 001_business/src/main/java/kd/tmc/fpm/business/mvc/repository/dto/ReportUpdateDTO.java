/*
 * Serializable pair of a report id and the plan change status to give that report.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

public class ReportUpdateDTO implements Serializable {

    private Long id;

    private ReportPlanChangeStatus changeStatus;

    /**
     * The only constructor, so both values are supplied at creation; setters can change them
     * later.
     */
    public ReportUpdateDTO(Long id, ReportPlanChangeStatus changeStatus) {
        this.id = id;
        this.changeStatus = changeStatus;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }
}

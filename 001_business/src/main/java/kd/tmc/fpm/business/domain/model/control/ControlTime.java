/*
 * Holds a fund plan system's control time settings: an enabled flag, the IDs of the controlled
 * report types, lists of ControlPreTime and ControlActTime entries, and an allowSkip flag.
 * getControledReportTypeIds is the only method with logic: it never returns null, and returns an
 * empty immutable list when no IDs are set. Otherwise the class is a plain serializable holder.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 管控时间
 */
public class ControlTime implements Serializable {

    private Long id;

    private Long systemId;
    private Boolean enable;
    /**
     * Starts as null explicitly; getControledReportTypeIds hides that from callers.
     */
    private List<Long> controledReportTypeIds=null;

    private List<ControlPreTime> controlPreTimeList;

    private List<ControlActTime> controlActTimeList;

    /**
     * Primitive, so it is false unless set.
     */
    private boolean allowSkip;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ControlPreTime> getControlPreTimeList() {
        return controlPreTimeList;
    }

    public void setControlPreTimeList(List<ControlPreTime> controlPreTimeList) {
        this.controlPreTimeList = controlPreTimeList;
    }

    public List<ControlActTime> getControlActTimeList() {
        return controlActTimeList;
    }

    public void setControlActTimeList(List<ControlActTime> controlActTimeList) {
        this.controlActTimeList = controlActTimeList;
    }

    public List<Long> getControledReportTypeIds() {
        if(EmptyUtil.isEmpty(controledReportTypeIds)){
            // Collections.emptyList() is immutable, so callers must not add to this result. A
            // non-empty list is returned as the same instance that was set.
            return Collections.emptyList();
        }
        return controledReportTypeIds;
    }

    public void setControledReportTypeIds(List<Long> controledReportTypeIds) {
        this.controledReportTypeIds = controledReportTypeIds;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    @Override
    public String toString() {
        // Only id, systemId and enable are printed; the time lists, report type IDs and allowSkip
        // are left out.
        return "ControlTime{" +
                "id=" + id +
                ", systemId=" + systemId +
                ", enable=" + enable +
                '}';
    }
}

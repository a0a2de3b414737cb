/*
 * Serializable configuration holder for a business bill within an app, carrying several lists of
 * string keys plus one single field name. It has no logic: setters store the given list reference
 * and getters hand that same list back, so mutating a returned list changes this object.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlActTime implements Serializable {

    private Long id;
    private String bizBill;
    private String appName;
    /**
     * Every list field stays null until its setter runs; nothing here substitutes an empty list,
     * so callers must guard against null.
     */
    private List<String> actTime;
    private List<String> cancelActTime;
    private List<String> releaseActTime;
    /**
     * Unlike the list fields, this holds a single string value.
     */
    private String factBackAmtField;
    private List<String> reactPreBizBills;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<String> getActTime() {
        return actTime;
    }

    public void setActTime(List<String> actTime) {
        this.actTime = actTime;
    }

    public List<String> getCancelActTime() {
        return cancelActTime;
    }

    public void setCancelActTime(List<String> cancelActTime) {
        this.cancelActTime = cancelActTime;
    }


    public List<String> getReactPreBizBills() {
        return reactPreBizBills;
    }

    public void setReactPreBizBills(List<String> reactPreBizBills) {
        this.reactPreBizBills = reactPreBizBills;
    }

    public List<String> getReleaseActTime() {
        return releaseActTime;
    }

    public void setReleaseActTime(List<String> releaseActTime) {
        this.releaseActTime = releaseActTime;
    }

    public String getFactBackAmtField() {
        return factBackAmtField;
    }

    public void setFactBackAmtField(String factBackAmtField) {
        this.factBackAmtField = factBackAmtField;
    }
}

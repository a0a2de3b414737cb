/*
 * Serializable configuration holder for a business bill within an app, laid out like
 * ControlActTime but with its own lists of string keys and no single-value field.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlPreTime implements Serializable {


    private Long id;
    private String bizBill;
    private String appName;
    /**
     * Each list is stored and returned by reference and stays null until set, so callers must
     * handle null and should expect changes to a returned list to show up here.
     */
    private List<String> preTime;
    private List<String> cancelPreTime;
    private List<String> releasePreTime;

    /**
     * A list of bill keys kept alongside the three time lists; like them it is never copied or
     * defaulted.
     */
    private List<String> reactAclBizBills;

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

    public List<String> getPreTime() {
        return preTime;
    }

    public void setPreTime(List<String> preTime) {
        this.preTime = preTime;
    }

    public List<String> getCancelPreTime() {
        return cancelPreTime;
    }

    public void setCancelPreTime(List<String> cancelPreTime) {
        this.cancelPreTime = cancelPreTime;
    }

    public List<String> getReleasePreTime() {
        return releasePreTime;
    }

    public void setReleasePreTime(List<String> releasePreTime) {
        this.releasePreTime = releasePreTime;
    }

    public List<String> getReactAclBizBills() {
        return reactAclBizBills;
    }

    public void setReactAclBizBills(List<String> reactAclBizBills) {
        this.reactAclBizBills = reactAclBizBills;
    }

}

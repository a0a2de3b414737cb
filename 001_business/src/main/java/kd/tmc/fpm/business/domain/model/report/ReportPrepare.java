/*
 * Serializable configuration of the key fill-in settings for a plan system and report period. It
 * holds a fixed close date, rules that give start and close dates as a type plus a day count,
 * close times for this level and for lower levels, a lower-level control setting, and an
 * exchange-rate table with a rate-date rule. It is a plain holder: nothing here computes dates
 * from the types and day counts.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;

/**
 * 填报关键要素项配置
 */
public class ReportPrepare implements Serializable {

    /**
     * 预算方案
     */
    private Long systemId;
    /**
     * 报表期间
     */
    private Long reportPeriodId;
    /**
     * 截止日期
     */
    private Date closeDate;
    /**
     * 开始日期类型
     */
    private ReportPreStartType startDateType;
    /**
     * 开始日期天数
     */
    private Integer startDateDay;
    /**
     * 截止日期类型
     */
    private ReportPreCloseType closeDateType;
    /**
     * 截止日期天数
     */
    private Integer closeDateDay;
    /**
     * 截止时间
     */
    private LocalTime closeTime;

    /**
     * Primitive boolean, so it reads false until set. The accessors isCtrOrgLevel and
     * setCtrOrgLevel follow the JavaBean pattern for a boolean property named ctrOrgLevel.
     */
    private boolean isCtrOrgLevel;
    /**
     * 下级填报控制
     */
    private ReportPreSubLevel reportPreSubLevel;
    /**
     * 下级截止时间
     */
    private LocalTime subCloseTime;

    /**
     * LocalTime is immutable, so the returned value can be shared without affecting this object.
     */
    public LocalTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(LocalTime closeTime) {
        this.closeTime = closeTime;
    }

    public boolean isCtrOrgLevel() {
        return isCtrOrgLevel;
    }

    public void setCtrOrgLevel(boolean ctrOrgLevel) {
        isCtrOrgLevel = ctrOrgLevel;
    }

    public ReportPreSubLevel getReportPreSubLevel() {
        return reportPreSubLevel;
    }

    public void setReportPreSubLevel(ReportPreSubLevel reportPreSubLevel) {
        this.reportPreSubLevel = reportPreSubLevel;
    }

    public LocalTime getSubCloseTime() {
        return subCloseTime;
    }

    public void setSubCloseTime(LocalTime subCloseTime) {
        this.subCloseTime = subCloseTime;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Date is mutable and is returned by reference, so changing the returned object changes this
     * configuration.
     */
    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public ReportPreStartType getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(ReportPreStartType startDateType) {
        this.startDateType = startDateType;
    }

    /**
     * Boxed Integer that is null until set; reading it into an int without a null check throws
     * NullPointerException, and the same applies to getCloseDateDay.
     */
    public Integer getStartDateDay() {
        return startDateDay;
    }

    public void setStartDateDay(Integer startDateDay) {
        this.startDateDay = startDateDay;
    }

    public ReportPreCloseType getCloseDateType() {
        return closeDateType;
    }

    public void setCloseDateType(ReportPreCloseType closeDateType) {
        this.closeDateType = closeDateType;
    }

    public Integer getCloseDateDay() {
        return closeDateDay;
    }

    public void setCloseDateDay(Integer closeDateDay) {
        this.closeDateDay = closeDateDay;
    }


    /**
     * 汇率表
     */
    private Long exchangeRateTableId;

    /**
     * 汇率日期
     */
    private ReportPreRateDateType rateDateType;

    /**
     * These exchange-rate fields are declared after the other accessors but are ordinary instance
     * fields and are serialized with the rest.
     */
    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public ReportPreRateDateType getRateDateType() {
        return rateDateType;
    }

    public void setRateDateType(ReportPreRateDateType rateDateType) {
        this.rateDateType = rateDateType;
    }
}

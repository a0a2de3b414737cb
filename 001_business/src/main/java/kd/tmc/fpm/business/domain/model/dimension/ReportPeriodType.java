/*
 * Serializable settings of one report period type inside a fund plan system. They cover the budget
 * cycle and the detail period type, whether periods are summed and whether the sum may be edited,
 * whether rolling forward is on and whether it includes detail periods, the number of sealed
 * periods, and whether the type applies. FundPlanSystem finds entries by reportPeriodId rather
 * than by the row id.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

public class ReportPeriodType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id; //行ID
    private Long reportPeriodId; // 期间类型ID
    private String name; // 期间类型名称
    private String number; // 期间类型编码
    private PeriodType periodType; // 预算周期-
    private PeriodType detailPeriodType; // 明细期间类型-
    private boolean sum; // 期间汇总-
    private boolean sumEditable; // 汇总值可修改-
    private boolean roll; // 预算推算-
    private Integer rollNum; // 封存期数-
    private boolean rollIncludeDetailPeriod; // 预算推算包含明细期间-
    private boolean enable; // 是否适用

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * This is the key FundPlanSystem.getPeriodTypeByPeriodTypeId compares against, so it must be
     * set for that lookup to find this entry.
     */
    public Long getReportPeriodId() {
        return this.reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodType getPeriodType() {
        return this.periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return this.detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isSum() {
        return this.sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public boolean isSumEditable() {
        return this.sumEditable;
    }

    public void setSumEditable(boolean sumEditable) {
        this.sumEditable = sumEditable;
    }

    public boolean isRoll() {
        return this.roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    /**
     * Returns the boxed count as stored. It may be null when never set, and unboxing it into an
     * int would then throw NullPointerException.
     */
    public Integer getRollNum() {
        return this.rollNum;
    }

    public void setRollNum(Integer rollNum) {
        this.rollNum = rollNum;
    }

    public boolean isRollIncludeDetailPeriod() {
        return this.rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }
}

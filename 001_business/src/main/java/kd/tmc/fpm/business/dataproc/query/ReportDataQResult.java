/*
 * Serializable open-API result for one piece of report data. It carries the record's id and report
 * id, the dimension ids and member values that locate it, the plan, actual, locked and applied
 * plan amounts, the amount unit, and whether it comes from the main table. Only plain getters and
 * setters are present, so nothing is computed here.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

@ApiModel
public class ReportDataQResult implements Serializable {
    @ApiParam("ID")
    private Long id;
    @ApiParam("reportId")
    private Long reportId;
    /**
     * Flat lists here, unlike the nested value lists of ReportDataQParam: one list of dimension
     * ids and one of member values for this single record.
     */
    @ApiParam("维度ID列表")
    private List<Long> dimIdList;
    @ApiParam("维度成员值列表")
    private List<Object> dimValList;
    /**
     * Amounts are BigDecimal objects, so they stay null until set rather than defaulting to zero.
     */
    @ApiParam("计划数")
    private BigDecimal planAmt;
    @ApiParam("实际数")
    private BigDecimal actAmt;
    @ApiParam("预占数")
    private BigDecimal lockAmt;
    @ApiParam("申报计划额度")
    private BigDecimal applyPlanAmt;
    @ApiParam("金额单位")
    private AmountUnit amountUnit;
    /**
     * Primitive boolean, so it reads false until set.
     */
    @ApiParam("主表标识")
    private boolean mainTable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}

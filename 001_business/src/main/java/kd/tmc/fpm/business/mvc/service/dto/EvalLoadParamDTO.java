/*
 * Carries the parameters for loading formula values: a collection record id, organization id, plan
 * system id, report type id, amount unit and a list of report data ids held as strings. It can be
 * filled through the full constructor, the setters, or the fluent builder returned by builder().
 * The builder's build passes every collected value to the full constructor.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * @Description 公式取数参数
 */
public class EvalLoadParamDTO implements Serializable {

    //归集记录id
    private Long sumRecordId;
    //预算组织Id
    private Long sumOrgId;
    //资金计划体系Id
    private Long systemId;
    //报表类型Id
    private Long reportTypeId;
    //金额单位
    private AmountUnit amountUnit;
    //报表数据Id列表
    private List<String> reportDataIdList;


    /**
     * Leaves every field null until a setter is called.
     */
    public EvalLoadParamDTO() {
    }

    /**
     * Stores each argument as given, including the list reference, so later changes to the
     * caller's list show through getReportDataIdList.
     */
    public EvalLoadParamDTO(Long sumRecordId, Long sumOrgId, Long systemId, Long reportTypeId, AmountUnit amountUnit, List<String> reportDataIdList) {
        this.sumRecordId = sumRecordId;
        this.sumOrgId = sumOrgId;
        this.systemId = systemId;
        this.reportTypeId = reportTypeId;
        this.amountUnit = amountUnit;
        this.reportDataIdList = reportDataIdList;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public void setSumOrgId(Long sumOrgId) {
        this.sumOrgId = sumOrgId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * Each call returns a new builder with all fields null.
     */
    public static EvalLoadParamDTOBuilder builder() {
        return new EvalLoadParamDTOBuilder();
    }

    /**
     * Mirrors the DTO's fields; each setter returns the same builder so calls chain, and setting a
     * field twice keeps the last value.
     */
    public static class EvalLoadParamDTOBuilder {
        //归集记录id
        private Long sumRecordId;
        //预算组织Id
        private Long sumOrgId;
        //资金计划体系Id
        private Long systemId;
        //报表类型Id
        private Long reportTypeId;
        //金额单位
        private AmountUnit amountUnit;

        //报表数据Id列表
        private List<String> reportDataIdList;

        public EvalLoadParamDTOBuilder sumRecordId(Long sumRecordId) {
            this.sumRecordId = sumRecordId;
            return this;
        }

        public EvalLoadParamDTOBuilder sumOrgId(Long sumOrgId) {
            this.sumOrgId = sumOrgId;
            return this;
        }

        public EvalLoadParamDTOBuilder systemId(Long systemId) {
            this.systemId = systemId;
            return this;
        }

        public EvalLoadParamDTOBuilder reportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
            return this;
        }

        public EvalLoadParamDTOBuilder amountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
            return this;
        }

        public EvalLoadParamDTOBuilder reportDataIdList(List<String> reportDataIdList) {
            this.reportDataIdList = reportDataIdList;
            return this;
        }

        /**
         * Any value not set stays null in the DTO. build can be called more than once; each result
         * is a new DTO sharing the same list reference.
         */
        public EvalLoadParamDTO build() {
            return new EvalLoadParamDTO(sumRecordId, sumOrgId, systemId, reportTypeId, amountUnit, reportDataIdList);
        }
    }
}

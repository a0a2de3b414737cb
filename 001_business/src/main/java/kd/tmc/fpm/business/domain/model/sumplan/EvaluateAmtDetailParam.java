/*
 * Carries the inputs and per-row results for fetching the detail behind an evaluated amount. It
 * holds ids for the summary record, period, currency and rate table, plus the rate date, a total
 * evaluated amount and a list of detail rows. The class only stores values: it validates nothing,
 * computes nothing and defines no equality, so instances with the same fields are still distinct
 * in collections.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 评估金额明细取数参数
 */
public class EvaluateAmtDetailParam implements Serializable {

    /**
     * Every field is a boxed or reference type with no default, so any may be null until set;
     * check before unboxing.
     */
    private Long systemId;
    private Long sumRecordId;
    private Long sumReportDataStoreId;
    /**
     * Held as a String while the other identifiers are Long; no parsing happens here.
     */
    private String sumReportDataIdStr;
    private Long periodId;
    private String sumAmtUnit;
    private Long currencyId;
    private Long rateTableId;
    /**
     * Date is mutable and kept by reference, so changing the caller's Date after setRateDate also
     * changes this field.
     */
    private Date rateDate;
    /**
     * BigDecimal amounts are stored as given, with no scale or rounding applied.
     */
    private BigDecimal evalAmt;

    /**
     * The setter stores the caller's list and the getter returns it, so both share one list. For
     * serialization, the list implementation and its DetailInfo elements must be serializable.
     */
    private List<DetailInfo> detailInfoList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSumReportDataStoreId() {
        return sumReportDataStoreId;
    }

    public void setSumReportDataStoreId(Long sumReportDataStoreId) {
        this.sumReportDataStoreId = sumReportDataStoreId;
    }

    public String getSumReportDataIdStr() {
        return sumReportDataIdStr;
    }

    public void setSumReportDataIdStr(String sumReportDataIdStr) {
        this.sumReportDataIdStr = sumReportDataIdStr;
    }

    public List<DetailInfo> getDetailInfoList() {
        return detailInfoList;
    }

    public void setDetailInfoList(List<DetailInfo> detailInfoList) {
        this.detailInfoList = detailInfoList;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getSumAmtUnit() {
        return sumAmtUnit;
    }

    public void setSumAmtUnit(String sumAmtUnit) {
        this.sumAmtUnit = sumAmtUnit;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public BigDecimal getEvalAmt() {
        return evalAmt;
    }

    public void setEvalAmt(BigDecimal evalAmt) {
        this.evalAmt = evalAmt;
    }


    /**
     * A static nested class, so it holds no reference to an enclosing instance and serializes on
     * its own. Each row carries dimension member ids, a template id, plan report references and
     * three amounts.
     */
    public static class DetailInfo implements Serializable {
        private Long mainReportDataId;
        private Long orgMemberId;
        private Long subjectId;
        private Long currencyId;
        private Long companyId;
        private Long settleTypeId;
        private Long extMem1Id;
        private Long extMem2Id;
        private Long extMem3Id;
        private Long childTemplateId;
        /**
         * reportAmt, evalAmt and originalEvalAmt are separate fields; nothing here keeps them in
         * step, so any relation between them is up to the code that fills them.
         */
        private BigDecimal reportAmt;
        private BigDecimal evalAmt;
        private BigDecimal originalEvalAmt;
        /**
         * planReportId and planReportNumber are set separately and are not checked against each
         * other.
         */
        private Long planReportId;
        private String planReportNumber;

        public Long getMainReportDataId() {
            return mainReportDataId;
        }

        public void setMainReportDataId(Long mainReportDataId) {
            this.mainReportDataId = mainReportDataId;
        }

        public Long getOrgMemberId() {
            return orgMemberId;
        }

        public void setOrgMemberId(Long orgMemberId) {
            this.orgMemberId = orgMemberId;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public Long getCompanyId() {
            return companyId;
        }

        public void setCompanyId(Long companyId) {
            this.companyId = companyId;
        }

        public Long getSettleTypeId() {
            return settleTypeId;
        }

        public void setSettleTypeId(Long settleTypeId) {
            this.settleTypeId = settleTypeId;
        }

        public Long getExtMem1Id() {
            return extMem1Id;
        }

        public void setExtMem1Id(Long extMem1Id) {
            this.extMem1Id = extMem1Id;
        }

        public Long getExtMem2Id() {
            return extMem2Id;
        }

        public void setExtMem2Id(Long extMem2Id) {
            this.extMem2Id = extMem2Id;
        }

        public Long getExtMem3Id() {
            return extMem3Id;
        }

        public void setExtMem3Id(Long extMem3Id) {
            this.extMem3Id = extMem3Id;
        }

        public Long getChildTemplateId() {
            return childTemplateId;
        }

        public void setChildTemplateId(Long childTemplateId) {
            this.childTemplateId = childTemplateId;
        }

        public BigDecimal getReportAmt() {
            return reportAmt;
        }

        public void setReportAmt(BigDecimal reportAmt) {
            this.reportAmt = reportAmt;
        }

        public BigDecimal getEvalAmt() {
            return evalAmt;
        }

        public void setEvalAmt(BigDecimal evalAmt) {
            this.evalAmt = evalAmt;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public String getPlanReportNumber() {
            return planReportNumber;
        }

        public void setPlanReportNumber(String planReportNumber) {
            this.planReportNumber = planReportNumber;
        }

        public BigDecimal getOriginalEvalAmt() {
            return originalEvalAmt;
        }

        public void setOriginalEvalAmt(BigDecimal originalEvalAmt) {
            this.originalEvalAmt = originalEvalAmt;
        }
    }
}

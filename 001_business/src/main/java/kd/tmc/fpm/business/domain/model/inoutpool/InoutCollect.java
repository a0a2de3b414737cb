/*
 * Carries one receivable or payable record of the fund pool as plain serializable data: identity
 * and enum-typed status fields, a link to the source bill and entry, fund organization, direction,
 * purpose, counterparty, currency, expected and planned dates and amounts, and contract and
 * project references. It holds no logic; every accessor reads or writes one field directly.
 * Alongside it, a list of InoutReportRelation entries ties the record to plan reports, each entry
 * with its own batch number, report coordinates, date and amount.
 */
package kd.tmc.fpm.business.domain.model.inoutpool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;

/**
 * description: 资金池-应收应付数据集合
 *
 */
public class InoutCollect implements Serializable {

    /**
     * 数据表ID
     */
    private Long id;

    /**
     * 编码
     */
    private String number;

    /**
     * 业务类型
     */
    private BusinessType businessType;

    /**
     * 申请组织
     */
    private Long applyOrgId;

    /**
     * 申请人
     */
    private Long applyUserId;

    /**
     * 申请日期
     */
    private Date createDate;

    /**
     * 单据状态
     */
    private BillStatus billStatus;

    /**
     * 审批状态
     */
    private ApprovalStatus approvalStatus;

    /**
     * 申请状态
     */
    private ApplyStatus applyStatus;

    /**
     * 备注
     */
    private String remark;

    /**
     * 制单人
     */
    private Long createId;

    /**
     * 制单日期
     */
    private Date createTime;

    /**
     * 数据来源类型
     */
    private DataSourceType dataSourceType;

    /**
     * 来源单据
     */
    private String sourceBill;

    /**
     * 来源单据编号
     */
    private String sourceBillNumber;

    /**
     * 来源单据ID
     */
    private Long sourceBillId;

    /**
     * 来源单据分录ID
     */
    private Long sourceBillEntryId;

    /**
     * 作废状态
     */
    private boolean abandonStatus;

    /**
     * 作废原因
     */
    private String abandonReason;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 关联资金组织
     */
    private Long fundOrgId;

    /**
     * 资金流向
     */
    private InoutDirectionType inoutDirectionType;

    /**
     * 资金用途
     */
    private Long fundPurposeId;

    /**
     * 费用项目
     */
    private Long feeProjectId;

    /**
     * 结算方式
     */
    private Long settleTypeId;

    /**
     * 交易对象类型
     */
    private OpUserType opUserType;

    /**
     * 交易对象名称
     */
    private Long OpUserName;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 期望日期
     */
    private Date expectDate;

    /**
     * 计划日期
     */
    private Date currentPlanDate;

    /**
     * 期望金额
     */
    private BigDecimal expectCashAmount;

    /**
     * 计划金额
     */
    private BigDecimal currentPlanAmount;

    /**
     * 主单总金额
     */
    private BigDecimal coreBillSumAmount;

    /**
     * 主单剩余金额
     */
    private BigDecimal coreBillRemainCashAmt;

    /**
     * 合同编码
     */
    private String contractNo;

    /**
     * 合同名称
     */
    private String contractName;

    /**
     * 项目
     */
    private Long projectId;

    /**
     * Null until setInoutReportRelationList is called; nothing in this class creates it or keeps
     * it consistent with the record's own batchNo, plan date or plan amount.
     */
    private List<InoutReportRelation> inoutReportRelationList;

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * record.
     */
    public List<InoutReportRelation> getInoutReportRelationList() {
        return inoutReportRelationList;
    }

    /**
     * Stores the given list by reference and replaces any earlier one; later changes the caller
     * makes to that list show through this record.
     */
    public void setInoutReportRelationList(List<InoutReportRelation> inoutReportRelationList) {
        this.inoutReportRelationList = inoutReportRelationList;
    }

    /**
     * 单表存储引用关系
     */
    public static class InoutReportRelation implements Serializable {
        /**
         * 批次号
         */
        private String batchNo;
        /**
         * 引用的计划报表
         */
        private String planReport;
        /**
         * Report coordinates are boxed Long values, so each stays null until set, and none of them
         * is checked against the planReport string; as a static nested class, a relation holds no
         * reference to an enclosing InoutCollect.
         */
        private Long planReportId;
        private Long bodySysId;
        private Long reportTypeId;
        private Long reportOrgId;
        private Long reportPeriodId;

        /**
         * Date and amount held per relation, separate from currentPlanDate and currentPlanAmount
         * of the enclosing record; the relations are not summed or compared with those here.
         */
        private Date referPlanDate;

        private BigDecimal referPlanAmount;

        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        public String getPlanReport() {
            return planReport;
        }

        public void setPlanReport(String planReport) {
            this.planReport = planReport;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public Long getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Long bodySysId) {
            this.bodySysId = bodySysId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Long getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Long reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        public Date getReferPlanDate() {
            return referPlanDate;
        }

        public void setReferPlanDate(Date referPlanDate) {
            this.referPlanDate = referPlanDate;
        }

        public BigDecimal getReferPlanAmount() {
            return referPlanAmount;
        }

        public void setReferPlanAmount(BigDecimal referPlanAmount) {
            this.referPlanAmount = referPlanAmount;
        }
    }

    /**
     * id is a boxed Long and is null until set; nothing here assigns it.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * number is a plain String with no format or uniqueness check here.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public BusinessType getBusinessType() {
        return businessType;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getApplyUserId() {
        return applyUserId;
    }

    public void setApplyUserId(Long applyUserId) {
        this.applyUserId = applyUserId;
    }

    /**
     * createDate and createTime are independent Date fields and neither setter touches the other;
     * dates are returned as the same mutable java.util.Date object that was stored, so changing it
     * in place alters this record.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Status fields hold enum constants and are null until set; no transition rule between bill,
     * approval and apply status is enforced here.
     */
    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    /**
     * sourceBillId and sourceBillEntryId are set separately; an entry ID without a bill ID is
     * accepted.
     */
    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    /**
     * abandonStatus is a primitive boolean, so a new record reads as not abandoned (false) until
     * set.
     */
    public boolean isAbandonStatus() {
        return abandonStatus;
    }

    public void setAbandonStatus(boolean abandonStatus) {
        this.abandonStatus = abandonStatus;
    }

    /**
     * The reason is stored independently of abandonStatus; setting one does not clear or require
     * the other.
     */
    public String getAbandonReason() {
        return abandonReason;
    }

    public void setAbandonReason(String abandonReason) {
        this.abandonReason = abandonReason;
    }

    /**
     * This batch number is a separate field from the batchNo on each InoutReportRelation; the two
     * are not linked here.
     */
    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getFundOrgId() {
        return fundOrgId;
    }

    public void setFundOrgId(Long fundOrgId) {
        this.fundOrgId = fundOrgId;
    }

    /**
     * Direction is held as an enum on its own; nothing here changes the sign of any amount
     * according to it.
     */
    public InoutDirectionType getInoutDirectionType() {
        return inoutDirectionType;
    }

    public void setInoutDirectionType(InoutDirectionType inoutDirectionType) {
        this.inoutDirectionType = inoutDirectionType;
    }

    public Long getFundPurposeId() {
        return fundPurposeId;
    }

    public void setFundPurposeId(Long fundPurposeId) {
        this.fundPurposeId = fundPurposeId;
    }

    public Long getFeeProjectId() {
        return feeProjectId;
    }

    public void setFeeProjectId(Long feeProjectId) {
        this.feeProjectId = feeProjectId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    /**
     * opUserType and OpUserName are independent fields; no check ties the counterparty ID to its
     * type.
     */
    public OpUserType getOpUserType() {
        return opUserType;
    }

    public void setOpUserType(OpUserType opUserType) {
        this.opUserType = opUserType;
    }

    /**
     * The backing field is named OpUserName with a capital O but holds a Long; the accessors still
     * expose it as the opUserName bean property.
     */
    public Long getOpUserName() {
        return OpUserName;
    }

    /**
     * No this prefix is needed because the parameter differs from the field in letter case.
     */
    public void setOpUserName(Long opUserName) {
        OpUserName = opUserName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Expected and planned dates are stored side by side with no ordering check between them.
     */
    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getCurrentPlanDate() {
        return currentPlanDate;
    }

    public void setCurrentPlanDate(Date currentPlanDate) {
        this.currentPlanDate = currentPlanDate;
    }

    /**
     * Amounts are stored as the BigDecimal passed in, with no scale or rounding applied; compare
     * them with compareTo, since equals also compares scale, so 1.0 and 1.00 differ.
     */
    public BigDecimal getExpectCashAmount() {
        return expectCashAmount;
    }

    public void setExpectCashAmount(BigDecimal expectCashAmount) {
        this.expectCashAmount = expectCashAmount;
    }

    public BigDecimal getCurrentPlanAmount() {
        return currentPlanAmount;
    }

    public void setCurrentPlanAmount(BigDecimal currentPlanAmount) {
        this.currentPlanAmount = currentPlanAmount;
    }

    /**
     * coreBillRemainCashAmt is not derived from coreBillSumAmount here; each is set on its own,
     * and the remaining amount can exceed the sum without error.
     */
    public BigDecimal getCoreBillSumAmount() {
        return coreBillSumAmount;
    }

    public void setCoreBillSumAmount(BigDecimal coreBillSumAmount) {
        this.coreBillSumAmount = coreBillSumAmount;
    }

    public BigDecimal getCoreBillRemainCashAmt() {
        return coreBillRemainCashAmt;
    }

    public void setCoreBillRemainCashAmt(BigDecimal coreBillRemainCashAmt) {
        this.coreBillRemainCashAmt = coreBillRemainCashAmt;
    }

    /**
     * contractNo and contractName are stored independently; either may be null.
     */
    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    /**
     * projectId, like the other reference IDs, is a boxed Long that is null when no project is
     * set.
     */
    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}

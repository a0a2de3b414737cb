/*
 * Carries the inputs for one MatchInfo. MatchInfo.getInstance copies the rule, bill info, fund
 * plan system, report organisation, subject and unique id from it. It also uses the rule's
 * mappings and the system's dimension lists to drive member mapping.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class MatchParam {
    /**
     * 事项控制规则
     */
    private BillMatchRule matchRule;

    /**
     * 单据体分录信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 资金计划体系
     */
    private FundPlanSystem fundPlanSystem;

    /**
     * 报表组织
     */
    private Long reportOrgId;

    /**
     * 科目
     */
    private Long subjectId;

    /**
     * Copied unchanged into MatchInfo's uniqueId.
     */
    private String uniqueId;

    /**
     * All fields start null; getInstance dereferences the match rule and fund plan system, so both
     * must be set before use.
     */
    public MatchParam(){}

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}

/*
 * Carries the inputs for matching one bill against report data: the bill's business info, the
 * match rule, a query object, dimensions, and report scope such as org, report types and fund plan
 * system. Plain setters fill most fields. getUnKey derives a string key from the rule and the
 * bill's business property values. The report type ids accumulate across setter calls instead of
 * being replaced.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class MatchDataParamDTO implements Serializable {

    private BillBizInfo billBizInfo;
    private BillMatchRule matchRule;
    private ReportDataQueryObject queryObject;
    private List<Dimension> dimensionList;
    private String uniqueId;
    private Long reportOrgId;
    /**
     * Stays null until setReportTypeId or setReportTypeIds is first called; after that it is never
     * reset to null, even when only null or empty input was passed.
     */
    private List<Long> reportTypeIds = null;
    private FundPlanSystem fundPlanSystem;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public ReportDataQueryObject getQueryObject() {
        return queryObject;
    }

    public void setQueryObject(ReportDataQueryObject queryObject) {
        this.queryObject = queryObject;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    /**
     * Builds "ruleId#json" from the match rule id and the JSON array of the bill's business
     * property values in list order; e.g. rule id 7 with values "A" and 3 gives 7#["A",3].
     * Requires billBizInfo, its props list and matchRule to be non-null, and the same values in
     * another order give a different key.
     */
    public String getUnKey() {
        List<Object> bizValList = billBizInfo.getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
        String bizPropSStr = JSON.toJSONString(bizValList);
        return String.format("%s#%s", matchRule.getId(), bizPropSStr);
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    /**
     * Appends one id and skips null; repeats are kept, so setReportTypeId(5) then setReportTypeIds
     * of [6, 5] leaves [5, 6, 5].
     */
    public void setReportTypeId(Long reportTypeId) {
        if (reportTypeIds == null) {
            reportTypeIds = new ArrayList<>(10);
        }
        if (reportTypeId != null) {
            reportTypeIds.add(reportTypeId);
        }
    }

    /**
     * Appends the given ids after any already held; the caller's list itself is not kept, only its
     * elements.
     */
    public void setReportTypeIds(List<Long> reportTypeIds) {
        if (this.reportTypeIds == null) {
            this.reportTypeIds = new ArrayList<>(10);
        }
        if (EmptyUtil.isNoEmpty(reportTypeIds)) {
            this.reportTypeIds.addAll(reportTypeIds);
        }
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }
}

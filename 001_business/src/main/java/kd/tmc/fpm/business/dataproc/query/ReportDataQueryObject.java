/*
 * Mutable, serializable set of filter conditions for querying report data: report and record ids,
 * dimensions with member values, versions, template, organization, period, status, bill state,
 * report type, currency and subject, plus flags that steer the search. Most fields are nullable
 * wrappers or lists that are only stored and returned. copy builds a new object so a caller can
 * derive a variant query, optionally adjusting it through a callback. searchCondition renders the
 * conditions that are set as line-broken text.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class ReportDataQueryObject implements Serializable {

    /**
     * Printed by searchCondition as plain comma-joined values without brackets, as is idList.
     */
    private List<Long> reportIdS;
    private Long id;
    private List<Long> idList;
    /**
     * Dimension models; searchCondition shows each one by its id, or by its name when the id is
     * empty.
     */
    private List<Dimension> dimIdList;
    private List<List<Object>> dimValList;
    private List<Integer> versionList;
    private Long templateId;
    private Long orgTemplateId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private List<Long> reportPeriodIds;
    private List<Long> reportOrgIds;
    /**
     * Boxed Booleans, so null can stand for a condition that was not given.
     */
    private Boolean effectFlag;
    private Boolean mainTable;
    private TemplateType templateType;
    private ReportPlanType reportPlanType;
    /**
     * A list of statuses, while reportStatus further below holds a single one; copy carries both.
     */
    private List<ReportStatus> reportStatuss;
    private List<BillState> billStateList;
    private List<Long> reportTypeIds;
    private Long reportTypeId;

    private List<Long> currencyIds;
    private List<Long> subjectIds;
    private Boolean queryDetail;
    private String resource;
    /**
     * Starts at -1; searchCondition prints it only when greater than zero, so this default and
     * zero never appear there.
     */
    private int idTopSize = -1;
    /**
     * Starts as true; being primitive it is always printed by searchCondition.
     */
    private boolean needSearch = true;

    public boolean isNeedSearch() {
        return needSearch;
    }

    public void setNeedSearch(boolean needSearch) {
        this.needSearch = needSearch;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public List<Long> getMetricMemberScope() {
        return metricMemberScope;
    }

    public void setMetricMemberScope(List<Long> metricMemberScope) {
        this.metricMemberScope = metricMemberScope;
    }

    /**
     * Declared between accessors rather than with the other fields; copy gives the copy its own
     * list.
     */
    private List<Long> metricMemberScope;

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    /**
     * Primitive, so false until set; setSplit writes it and searchCondition always prints it.
     */
    private boolean isSplit;

    public List<Long> getReportIdS() {
        return reportIdS;
    }

    public void setReportIdS(List<Long> reportIdS) {
        this.reportIdS = reportIdS;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public List<Integer> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<Integer> versionList) {
        this.versionList = versionList;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public List<Long> getReportPeriodIds() {
        return reportPeriodIds;
    }

    public void setReportPeriodIds(List<Long> reportPeriodIds) {
        this.reportPeriodIds = reportPeriodIds;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Long getOrgTemplateId() {
        return orgTemplateId;
    }

    public void setOrgTemplateId(Long orgTemplateId) {
        this.orgTemplateId = orgTemplateId;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public List<ReportStatus> getReportStatuss() {
        return reportStatuss;
    }

    public void setReportStatuss(List<ReportStatus> reportStatuss) {
        this.reportStatuss = reportStatuss;
    }

    /**
     * Package-private single status, kept next to the status list in reportStatuss.
     */
    ReportStatus reportStatus;

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(List<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

    /**
     * Returns the boxed value, which may be null.
     */
    public Boolean isQueryDetail() {
        return queryDetail;
    }

    public void setQueryDetail(Boolean queryDetail) {
        this.queryDetail = queryDetail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public boolean isNeedDimIfValueIsNotEmpty() {
        return needDimIfValueIsNotEmpty;
    }

    public void setNeedDimIfValueIsNotEmpty(boolean needDimIfValueIsNotEmpty) {
        this.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
    }

    // 如果对应维度值不为空，是否仍然需要该维度的条件
    private boolean needDimIfValueIsNotEmpty;

    public int getIdTopSize() {
        return idTopSize;
    }

    public void setIdTopSize(int idTopSize) {
        this.idTopSize = idTopSize;
    }

    /**
     * 对象copy
     */
    public ReportDataQueryObject copy() {
        // Passes no callback, so the result is a plain field-by-field copy.
        return copy(null);
    }

    /**
     * Builds a new object field by field: scalars and enums are assigned directly, most lists go
     * through copyList, and dimValList gets a two-level copy. The callback, when not null, runs
     * last on the new object, so it can override any copied value; for example copy(q ->
     * q.setId(5L)) returns a copy whose id is 5 while this object keeps its own id.
     */
    public ReportDataQueryObject copy(Consumer<ReportDataQueryObject> reportDataQueryObjectConsumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(copyList(reportIdS));
        reportDataQueryObject.setId(id);
        // idList is handed over by reference, not through copyList, so changes made through either
        // object's idList show in both.
        reportDataQueryObject.setIdList(idList);
        // Only the list is new; the Dimension objects in it are shared, so changing one changes it
        // for both objects.
        reportDataQueryObject.setDimIdList(copyList(dimIdList));
        // Copies the outer list and each inner list, while the member values themselves are
        // shared; every inner list must be non-null, because new ArrayList of null throws
        // NullPointerException.
        reportDataQueryObject.setDimValList(Objects.isNull(dimValList) ? null
                : dimValList.stream().map(ArrayList::new).collect(Collectors.toList()));
        reportDataQueryObject.setVersionList(copyList(versionList));
        reportDataQueryObject.setTemplateId(templateId);
        reportDataQueryObject.setOrgTemplateId(orgTemplateId);
        reportDataQueryObject.setReportOrgId(reportOrgId);
        reportDataQueryObject.setReportPeriodId(reportPeriodId);
        reportDataQueryObject.setReportPeriodIds(copyList(reportPeriodIds));
        reportDataQueryObject.setReportOrgIds(copyList(reportOrgIds));
        reportDataQueryObject.setEffectFlag(effectFlag);
        reportDataQueryObject.setMainTable(mainTable);
        reportDataQueryObject.setTemplateType(templateType);
        reportDataQueryObject.setReportPlanType(reportPlanType);
        reportDataQueryObject.setReportStatuss(copyList(reportStatuss));
        reportDataQueryObject.setBillStateList(copyList(billStateList));
        reportDataQueryObject.setReportTypeIds(copyList(reportTypeIds));
        reportDataQueryObject.setReportTypeId(reportTypeId);
        reportDataQueryObject.setCurrencyIds(copyList(currencyIds));
        reportDataQueryObject.setSubjectIds(copyList(subjectIds));
        reportDataQueryObject.setQueryDetail(queryDetail);
        reportDataQueryObject.setResource(resource);
        reportDataQueryObject.setNeedDimIfValueIsNotEmpty(needDimIfValueIsNotEmpty);
        reportDataQueryObject.setReportStatus(reportStatus);
        reportDataQueryObject.setSplit(isSplit);
        reportDataQueryObject.setMetricMemberScope(copyList(metricMemberScope));
        reportDataQueryObject.setIdTopSize(idTopSize);
        reportDataQueryObject.setNeedSearch(needSearch);

        // Runs after every field is set, so the callback sees a complete copy and may change any
        // part of it.
        if (Objects.nonNull(reportDataQueryObjectConsumer)) {
            reportDataQueryObjectConsumer.accept(reportDataQueryObject);
        }
        return reportDataQueryObject;
    }

    /**
     * Null stays null; otherwise a new ArrayList with the same elements, which is a shallow copy.
     */
    private <T> List<T> copyList(List<T> list) {
        if (Objects.isNull(list)) return list;
        return new ArrayList<>(list);
    }

    /**
     * Adds one entry per set condition, each preceded by a CRLF, so non-empty output starts with a
     * line break. Lists other than reportIdS and idList print with List.toString brackets such as
     * [1, 2]. For example, reportIdS [1, 2] and id 9 with the rest unset give "\r\nreportIdS:
     * 1,2\r\nid: 9\r\nneedDimIfValueIsNotEmpty: false\r\nisSplit: false\r\nneedSearch: true".
     */
    public String searchCondition() {
        StringBuilder sb = new StringBuilder();
        if (EmptyUtil.isNoEmpty(this.reportIdS)) {
            sb.append("\r\n");
            sb.append("reportIdS: ").append(this.reportIdS.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // Single values such as id are printed only when EmptyUtil.isNoEmpty accepts them.
        if (EmptyUtil.isNoEmpty(this.id)) {
            sb.append("\r\n");
            sb.append("id: ").append(this.id);
        }
        if (EmptyUtil.isNoEmpty(this.idList)) {
            sb.append("\r\n");
            sb.append("idList: ").append(this.idList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (EmptyUtil.isNoEmpty(this.dimIdList)) {
            sb.append("\r\n");
            // Each element of dimIdList must be non-null, since getId is called on it directly.
            sb.append("dimIdList:").append(this.dimIdList.stream().map(dimension -> EmptyUtil.isNoEmpty(dimension.getId()) ? dimension.getId().toString() : dimension.getName()).collect(Collectors.joining(",")));
        }
        if (EmptyUtil.isNoEmpty(this.dimValList)) {
            sb.append("\r\n");
            sb.append("dimValList: ").append(this.dimValList);
        }
        if (EmptyUtil.isNoEmpty(this.versionList)) {
            sb.append("\r\n");
            sb.append("versionList: ").append(this.versionList);
        }
        if (EmptyUtil.isNoEmpty(this.templateId)) {
            sb.append("\r\n");
            sb.append("templateId: ").append(this.templateId);
        }
        if (EmptyUtil.isNoEmpty(this.orgTemplateId)) {
            sb.append("\r\n");
            sb.append("orgTemplateId: ").append(this.orgTemplateId);
        }
        if (EmptyUtil.isNoEmpty(this.reportOrgId)) {
            sb.append("\r\n");
            sb.append("reportOrgId: ").append(this.reportOrgId);
        }
        if (EmptyUtil.isNoEmpty(this.reportPeriodId)) {
            sb.append("\r\n");
            sb.append("reportPeriodId: ").append(this.reportPeriodId);
        }
        if (EmptyUtil.isNoEmpty(this.reportPeriodIds)) {
            sb.append("\r\n");
            sb.append("reportPeriodIds: ").append(this.reportPeriodIds);
        }
        if (EmptyUtil.isNoEmpty(this.reportOrgIds)) {
            sb.append("\r\n");
            sb.append("reportOrgIds: ").append(this.reportOrgIds);
        }
        if (EmptyUtil.isNoEmpty(this.effectFlag)) {
            sb.append("\r\n");
            sb.append("effectFlag: ").append(this.effectFlag);
        }
        if (EmptyUtil.isNoEmpty(this.mainTable)) {
            sb.append("\r\n");
            sb.append("mainTable: ").append(this.mainTable);
        }
        if (EmptyUtil.isNoEmpty(this.templateType)) {
            sb.append("\r\n");
            sb.append("templateType: ").append(this.templateType);
        }
        if (EmptyUtil.isNoEmpty(this.reportPlanType)) {
            sb.append("\r\n");
            sb.append("reportPlanType: ").append(this.reportPlanType);
        }

        if (EmptyUtil.isNoEmpty(this.reportStatuss)) {
            sb.append("\r\n");
            sb.append("reportStatuss: ").append(this.reportStatuss);
        }
        if (EmptyUtil.isNoEmpty(this.billStateList)) {
            sb.append("\r\n");
            sb.append("billStateList: ").append(this.billStateList);
        }
        if (EmptyUtil.isNoEmpty(this.reportTypeIds)) {
            sb.append("\r\n");
            sb.append("reportTypeIds: ").append(this.reportTypeIds);
        }
        if (EmptyUtil.isNoEmpty(this.reportTypeId)) {
            sb.append("\r\n");
            sb.append("reportTypeId: ").append(this.reportTypeId);
        }
        if (EmptyUtil.isNoEmpty(this.currencyIds)) {
            sb.append("\r\n");
            sb.append("currencyIds: ").append(this.currencyIds);
        }
        if (EmptyUtil.isNoEmpty(this.subjectIds)) {
            sb.append("\r\n");
            sb.append("subjectIds: ").append(this.subjectIds);
        }
        if (EmptyUtil.isNoEmpty(this.queryDetail)) {
            sb.append("\r\n");
            sb.append("queryDetail: ").append(this.queryDetail);
        }
        if (EmptyUtil.isNoEmpty(this.resource)) {
            sb.append("\r\n");
            sb.append("resource: ").append(this.resource);
        }
        // These primitive flags are written on every call, whatever their value, since they cannot
        // be unset.
        sb.append("\r\n").append("needDimIfValueIsNotEmpty: ").append(this.needDimIfValueIsNotEmpty);
        sb.append("\r\n").append("isSplit: ").append(this.isSplit);

        // Zero or below counts as unset here, which covers the default of -1.
        if (idTopSize > 0){
            sb.append("\r\n");
            sb.append("idTopSize: ").append(this.idTopSize);
        }
        // Always printed, so the output ends with the needSearch entry.
        sb.append("\r\n").append("needSearch: ").append(this.needSearch);

        return sb.toString();
    }
}

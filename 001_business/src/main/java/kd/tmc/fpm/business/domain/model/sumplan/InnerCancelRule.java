/*
 * Describes an internal offset rule. It holds the rule's identity, the system and report types,
 * organizations and currencies it applies to, three groups of optional dimension members, and its
 * subject configurations. Most members are plain accessors that store and return references
 * unchanged. getAllOptionalDimIds is the one derived view, flattening the three optional-dimension
 * lists into a single list. The diffProcessModeType field and its accessors are deprecated.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;

/**
 * @description 内部抵销规则
 */
public class InnerCancelRule implements Serializable {

    /**
     * 0 主键
     */
    private Long id;
    /**
     * 0 名称
     */
    private String name;
    /**
     * 1
     * 编号
     */
    private String number;
    /**
     * 0
     * 差异处理方式
     */
    @Deprecated
    private DiffProcessModeType diffProcessModeType;
    /**
     * 1
     * 系统方案
     */
    private Long systemId;
    /**
     * 1
     * 汇总报表类型
     */
    private List<Long> reportTypeIdList;
    /**
     * 0
     * 适用币别
     */
    private List<Long> applyCurrencyList;
    /**
     * 1
     * 其他可选维度
     */
    private List<Long> otherOptionalDimList;
    /**
     * 0
     * 其他可选维度1
     */
    private List<Long> otherOptionalDim1List;
    /**
     * 0
     * 其他可选维度2
     */
    private List<Long> otherOptionalDim2List;

    /**
     * 1
     * 主体
     */
    private List<Long> orgIdList;
    /**
     * Subject configurations; the getter returns this list itself, so callers that add to it
     * change the rule.
     */
    private  List<InnerRuleSubjectConfig> subjectConfigList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public DiffProcessModeType getDiffProcessModeType() {
        return diffProcessModeType;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public void setDiffProcessModeType(DiffProcessModeType diffProcessModeType) {
        this.diffProcessModeType = diffProcessModeType;
    }


    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public List<Long> getApplyCurrencyList() {
        return applyCurrencyList;
    }

    public void setApplyCurrencyList(List<Long> applyCurrencyList) {
        this.applyCurrencyList = applyCurrencyList;
    }

    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public List<InnerRuleSubjectConfig> getSubjectConfigList() {
        return subjectConfigList;
    }

    public void setSubjectConfigList(List<InnerRuleSubjectConfig> subjectConfigList) {
        this.subjectConfigList = subjectConfigList;
    }

    /**
     * Builds a new list on every call, so callers may modify the result without touching the rule.
     * Members are appended in the order otherOptionalDimList, otherOptionalDim1List,
     * otherOptionalDim2List. A list is skipped when EmptyUtil.isNoEmpty rejects it, which keeps
     * addAll from being handed a missing list. Duplicates are kept: [5, null], null and [5, 7]
     * give [5, null, 5, 7] before filtering.
     */
    public List<Long> getAllOptionalDimIds() {
        // The capacity of 10 is only a sizing hint; the list grows past it as needed.
        List<Long> optionalDimIds = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(otherOptionalDimList)) {
            optionalDimIds.addAll(otherOptionalDimList);
        }
        if (EmptyUtil.isNoEmpty(otherOptionalDim1List)) {
            optionalDimIds.addAll(otherOptionalDim1List);
        }
        if (EmptyUtil.isNoEmpty(otherOptionalDim2List)) {
            optionalDimIds.addAll(otherOptionalDim2List);
        }
        // Drops null members from any source list, so the example above returns [5, 5, 7].
        // Collectors.toList keeps encounter order and yields a new list.
        optionalDimIds = optionalDimIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        return optionalDimIds;
    }
}

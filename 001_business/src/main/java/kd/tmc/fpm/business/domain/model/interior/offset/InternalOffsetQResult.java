/*
 * Serializable result bean for one offset query: its own id, the report id, the dimension filter
 * held both as ids and as TemplateDim objects, untyped dimension values, and a list of
 * InnerCancelInfo entries. Setters keep the caller's list references as they are, and every field
 * is null until set.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 抵消查询结果
 */
public class InternalOffsetQResult implements Serializable {

    private Long id;

    private Long reportId;

    /**
     * 维度过滤条件
     */
    private List<Long> dimIdList;

    /**
     * Holds the same filter as dimIdList in object form, but nothing here keeps the two lists in
     * step.
     */
    private List<TemplateDim> dimList;

    /**
     * 维度值集合
     */
    private List<Object> dimValList;

    /**
     * Each entry carries its own amount and unit, so entries may differ in unit.
     */
    private List<InnerCancelInfo> innerCancelInfoList;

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

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public List<InnerCancelInfo> getInnerCancelInfoList() {
        return innerCancelInfoList;
    }

    public void setInnerCancelInfoList(List<InnerCancelInfo> innerCancelInfoList) {
        this.innerCancelInfoList = innerCancelInfoList;
    }
}

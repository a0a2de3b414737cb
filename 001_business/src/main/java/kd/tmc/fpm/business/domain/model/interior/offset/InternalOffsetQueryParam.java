/*
 * Serializable query input: a system id, the dimensions to filter on as DimBaseInfo entries, and a
 * list of value lists. Plain getters and setters store references as given and check nothing.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;

/**
 * 内部抵消查询参数
 */
public class InternalOffsetQueryParam implements Serializable {

    private Long systemId;

    private List<ReportDataQParam.DimBaseInfo> dimIdList;

    /**
     * Nested list, one inner list per value group; this class does not tie the inner lists' size
     * or order to dimIdList.
     */
    private List<List<Object>> dimValList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<ReportDataQParam.DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<ReportDataQParam.DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

}

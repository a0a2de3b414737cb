/*
 * Serializable open-API request that describes which report data to fetch: the system, the
 * dimensions with their member values, the reporting period, the reporting organizations,
 * currencies and subjects, whether detail is wanted, and the source. It only holds values through
 * plain getters and setters and checks nothing, so any field may be null.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

@ApiModel
public class ReportDataQParam implements Serializable {
    @ApiParam("体系ID")
    private Long systemId;
    /**
     * Each entry names a dimension by id and says whether it is an ordinary dimension or a
     * detail-plan field, as held in DimBaseInfo.
     */
    @ApiParam("维度ID列表")
    private List<DimBaseInfo> dimIdList;
    /**
     * A list of lists of member values, typed as Object so members of any kind fit.
     */
    @ApiParam("维度成员值列表")
    private List<List<Object>> dimValList;
    @ApiParam("编报期间ID")
    private Long reportPeriodId;
    @ApiParam("编报主体")
    private List<Long> reportOrgIds;
    @ApiParam("币别ID")
    private List<Long> currencyIds;
    @ApiParam("科目ID")
    private List<Long> subjectIds;
    /**
     * Boxed Boolean, so null stays distinct from false.
     */
    @ApiParam("是否查询明细")
    private Boolean queryDetail;
    @ApiParam("来源")
    private String resource;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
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
     * Returns the boxed value unchanged; a caller that unboxes it to boolean must handle null
     * first.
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

    /**
     * Nested serializable holder for one dimension reference: its id, its dimension kind and, for
     * detail-plan fields, which detail field it is.
     */
    @ApiModel
    public static class DimBaseInfo implements Serializable {
        @ApiParam("维ID")
        private Long id;
        @ApiParam("维度类型 （维度、明细计划字段）")
        private DimensionType dimType;
        @ApiParam("明细计划字段")
        private DetailDimType detailDimType;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public DimensionType getDimType() {
            return dimType;
        }

        public void setDimType(DimensionType dimType) {
            this.dimType = dimType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        public void setDetailDimType(DetailDimType detailDimType) {
            this.detailDimType = detailDimType;
        }

    }

}

/*
 * Bundles the keys for a detail query: report id, report data id, system id, a map from
 * dimension-and-detail-type to value, and a map from string to dimension-and-detail-type. It can
 * be filled through setters, the all-args constructor or the nested builder. The builder gathers
 * values, then passes them to that constructor. None of these paths validate or copy, so null
 * fields and shared maps pass through as given.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;

public class QueryDetailParam {
    private Long reportId;
    /**
     * Typed Object, so any id form is accepted; toString prints it via its own toString.
     */
    private Object reportDataId;
    private Object systemId;
    private Map<DimensionAndDetailType, Object> dimensionValMap;
    private Map<String, DimensionAndDetailType> configMap;

    /**
     * Leaves every field null; setters fill them afterwards.
     */
    public QueryDetailParam() {
    }

    public Object getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Object reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Object getSystemId() {
        return systemId;
    }

    public void setSystemId(Object systemId) {
        this.systemId = systemId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Map<DimensionAndDetailType, Object> getDimensionValMap() {
        return dimensionValMap;
    }

    public void setDimensionValMap(Map<DimensionAndDetailType, Object> dimensionValMap) {
        this.dimensionValMap = dimensionValMap;
    }

    public Map<String, DimensionAndDetailType> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, DimensionAndDetailType> configMap) {
        this.configMap = configMap;
    }

    /**
     * Stores each argument as is, maps included by reference; the parameter order matches the
     * order build passes the builder's fields.
     */
    public QueryDetailParam(Long reportId, Object reportDataId, Object systemId, Map<DimensionAndDetailType, Object> dimensionValMap, Map<String, DimensionAndDetailType> configMap) {
        this.reportId = reportId;
        this.reportDataId = reportDataId;
        this.systemId = systemId;
        this.dimensionValMap = dimensionValMap;
        this.configMap = configMap;
    }

    /**
     * Includes both maps in full, so the output grows with their size.
     */
    @Override
    public String toString() {
        return "QueryDetailParam{" +
                "reportId=" + reportId +
                ", reportDataId=" + reportDataId +
                ", systemId=" + systemId +
                ", dimensionValMap=" + dimensionValMap +
                ", configMap=" + configMap +
                '}';
    }

    /**
     * Returns a fresh builder on each call, so builders never share state.
     */
    public static QueryDetailParamBuilder builder() {
        return new QueryDetailParamBuilder();
    }

    public static class QueryDetailParamBuilder{
        private Long reportId;
        private Object reportDataId;
        private Object systemId;
        private Map<DimensionAndDetailType, Object> dimensionValMap;
        private Map<String, DimensionAndDetailType> configMap;

        public QueryDetailParamBuilder reportId(Long reportId) {
            this.reportId = reportId;
            return this;
        }

        public QueryDetailParamBuilder reportDataId(Object reportDataId) {
            this.reportDataId = reportDataId;
            return this;
        }

        public QueryDetailParamBuilder systemId(Object systemId) {
            this.systemId = systemId;
            return this;
        }

        public QueryDetailParamBuilder dimensionValMap(Map<DimensionAndDetailType, Object> dimensionValMap) {
            this.dimensionValMap = dimensionValMap;
            return this;
        }

        public QueryDetailParamBuilder configMap(Map<String, DimensionAndDetailType> configMap) {
            this.configMap = configMap;
            return this;
        }

        /**
         * Each call creates a new QueryDetailParam from the builder's current values; calling it
         * twice gives two objects that share the same map instances, and unset fields stay null.
         */
        public QueryDetailParam build(){
            return new QueryDetailParam(reportId, reportDataId, systemId, dimensionValMap, configMap);

        }
    }
}

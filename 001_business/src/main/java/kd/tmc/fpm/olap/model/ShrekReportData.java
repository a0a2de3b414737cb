/*
 * Holds one row returned by the data query: the dimension keys, the member keys in matching
 * positions, and one metric code with its value. A single member combination therefore appears
 * once for each metric.
 */
package kd.tmc.fpm.olap.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 多维查询结果行：各维度(dimensions)上的成员(members，按位置对应)及指标值
 */
public class ShrekReportData {
    private List<String> dimensions;
    private List<String> members;
    /**
     * 指标编码(金额字段对应的指标，如 PLANAMT、offsetMetric)
     */
    private String metricCode;
    /**
     * Filled through fastjson's getBigDecimal from the row, so it is null when the row has no
     * metricValue.
     */
    private BigDecimal metricValue;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public BigDecimal getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(BigDecimal metricValue) {
        this.metricValue = metricValue;
    }
}

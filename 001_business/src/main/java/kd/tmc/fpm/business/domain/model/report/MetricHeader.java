/*
 * Serializable holder for a list of metric-set member ids, read and replaced through its getter
 * and setter.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

public class MetricHeader implements Serializable {

    /**
     * 指标集成员ids
     */
    private List<Long> MetricMemberIds;

    public List<Long> getMetricMemberIds() {
        return MetricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        MetricMemberIds = metricMemberIds;
    }
}

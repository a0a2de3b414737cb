/*
 * Immutable value of org, period and template ids, used as a hash map key to group reports.
 * Equality and hash code cover the same three ids, and a null id equals only another null, so keys
 * with missing ids still group consistently.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Objects;

/**
 * 报表键：编报主体、期间、模板三者确定一张报表，用作查找主表的分组键
 */
public class ReportKey {

    private final Long orgId;

    private final Long periodId;

    private final Long templateId;

    public ReportKey(Long orgId, Long periodId, Long templateId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Two keys are equal when all three ids are equal, so reports sharing org, period and template
     * fall into one map entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass instead of instanceof, so an instance of a subclass never equals a plain
        // ReportKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportKey reportKey = (ReportKey) o;
        return Objects.equals(orgId, reportKey.orgId)
                && Objects.equals(periodId, reportKey.periodId)
                && Objects.equals(templateId, reportKey.templateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, periodId, templateId);
    }
}

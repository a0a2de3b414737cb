/*
 * Supplies member scopes from a report: the ids of its company members for the org dimension and
 * its period member ids for the period dimension.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class ReportDimensionMemberStrategy implements IDimensionMemberStrategy {

    protected Report report;

    public ReportDimensionMemberStrategy(Report report) {
        this.report = report;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (dimension.getDimType().isOrgDim()) {
            return this.report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        }
        if (dimension.getDimType().isPeriodDim()) {
            // The period ids are copied into a new ArrayList, so the caller gets a List of its
            // own.
            return new ArrayList<>(this.report.getAllPeriodMemberIds());
        }
        // This strategy gives null for every other dimension type.
        return null;
    }
}

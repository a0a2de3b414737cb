/*
 * Adds org dimension values to the accumulator: the single report org id by default, or every
 * summary report org id when built with sum set to true.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.ArrayList;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;

public class ReportOrgMatchMemberStrategy implements IMatchMemberStrategy {

    /**
     * Stays false unless the boolean constructor sets it; it chooses between the single org id and
     * the summary org id list.
     */
    private boolean sum;

    public ReportOrgMatchMemberStrategy() {
    }

    public ReportOrgMatchMemberStrategy(boolean sum) {
        this.sum = sum;
    }

    @Override
    public void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        Dimension dimension = matchInfo.getDimensionByType(DimensionType.ORG);
        if (!this.sum) {
            dimValueListInfo.addDimensionValue(dimension, matchInfo.getReportOrgId());
            return;
        }
        dimValueListInfo.addDimensionListValue(dimension, new ArrayList<>(matchInfo.getSumReportOrgIds()));
    }
}

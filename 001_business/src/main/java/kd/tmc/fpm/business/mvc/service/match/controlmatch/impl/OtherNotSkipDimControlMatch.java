/*
 * Narrows one group of report data by the dimensions that must always match: the fund plan
 * system's main currency dimension with the match info's currency id, then every optional
 * dimension whose value is not skipped when empty.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;

/**
 * 其他不跳过维度匹配，包含币种，币种作为基础维度对处理
 */
public class OtherNotSkipDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {

        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        DimMatch dimMatch = new DimMatch(this, matchInfo, groupReportData);

        //必选维度
        List<MatchValue> matchValueList = new ArrayList<>(8);
        // Currency goes first in the list, ahead of the optional values. A new MatchValue is built
        // for it because it is not taken from the optional values.
        matchValueList.add(new MatchValue(currencyDim, matchInfo.getCurrencyId()));

        //值为空时不跳过的可选维度
        matchInfo.getOptionalDimMatchValues().stream()
                .filter(MatchValue::isNotSkipIfEmpty)
                .forEach(matchValueList::add);

        // Every value goes through one DimMatch, and its result is returned unchanged.
        matchValueList.forEach(dimMatch::matchDim);
        return dimMatch.getResult();
    }
}

/*
 * Adds the optional dimensions that were matched and not marked skip-if-empty, then the currency
 * dimension with the match info's currency id, to the shared accumulator.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;

public class OptionalCommMatchMemberStrategy implements IMatchMemberStrategy {
    @Override
    public void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        // 可选维度
        List<MatchValue> matchValueList = matchInfo.getOptionalDimMatchValues().stream()
                .filter(MatchValue::isMatched).filter(matchValue -> !matchValue.isSkipIfEmpty())
                .collect(Collectors.toList());
        // 币别
        Dimension currencyDim = matchInfo.getDimensionByType(DimensionType.CURRENCY);
        // Currency is appended after the optional entries, so it is added even when no optional
        // dimension matched.
        matchValueList.add(new MatchValue(currencyDim, matchInfo.getCurrencyId()));
        for (MatchValue matchValue : matchValueList) {
            Dimension dimension = matchValue.getDimension();
            // Adds the matched member of the dimension.
            dimValueListInfo.addDimensionValue(dimension, matchValue.getMatchValue());
            // 如果是非系统维，另外将非系统维成员 0 添加进入
            if (!dimension.getDimType().isSystemDim()) {
                // For a non-system dimension, rows whose value is 0 also match; for example,
                // matched member 42 adds both 42 and 0.
                dimValueListInfo.addDimensionValue(dimension, 0L);
            }
        }
    }
}

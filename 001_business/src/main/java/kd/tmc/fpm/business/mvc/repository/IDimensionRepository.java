/*
 * Declares loading of a fund plan system, its dimensions and its dimension member mappings, plus
 * saving of one dimension. Dimensions are fetched in three ways: singly by ID and DimensionType,
 * all together for one system, or as main dimensions across several systems.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * @Description: 维度仓储接口
 */
public interface IDimensionRepository {

    FundPlanSystem loadSystem(long systemId);

    Dimension loadDimension(long dimId, DimensionType dimensionType);

    List<Dimension> loadDimensions(long systemId);

    List<Dimension> loadMainDimension(List<Long> systemIds);

    Dimension saveDimension(Dimension dimension);

    List<DimMemberMapping> loadDimMemberMapping(List<Long> targetSystemIds);
}

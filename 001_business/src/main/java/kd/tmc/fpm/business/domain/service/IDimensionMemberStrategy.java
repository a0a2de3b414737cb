/*
 * Strategy that returns the member scope of a dimension for a given template dimension setting, as
 * a list with no fixed element type.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description 维度成员策略
 */
public interface IDimensionMemberStrategy {

    List<?> getMemberScope(Dimension dimension, TemplateDim templateDim);

}

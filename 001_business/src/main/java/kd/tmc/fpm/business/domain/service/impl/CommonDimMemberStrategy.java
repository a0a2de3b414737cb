/*
 * Returns the template dimension's member scope for any dimension that is not a detail dimension.
 * It gives null for detail dimensions and for an empty scope, so an empty scope and no scope look
 * alike to callers.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class CommonDimMemberStrategy implements IDimensionMemberStrategy {

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {

        if (dimension.getDimType().isDetailDim()) {
            return null;
        }

        List<Long> memberScope = templateDim.getMemberScope();
        if (EmptyUtil.isEmpty(memberScope)) {
            return null;
        }
        return memberScope;
    }
}

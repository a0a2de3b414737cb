/*
 * Produces plain DimMember objects with only the common fields filled.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class DefaultMemberConverter extends AbstractMemberConverter{

    @Override
    protected DimMember createMember() {
        return new DimMember();
    }
}

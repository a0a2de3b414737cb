/*
 * Produces CurrencyMember objects that carry only the common member fields; the override only
 * narrows the base result by casting, which works because createMember returns a CurrencyMember.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class CurrencyMemberConverter extends AbstractMemberConverter{

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        CurrencyMember member = (CurrencyMember) super.convertToMember(memberPO);
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new CurrencyMember();
    }
}

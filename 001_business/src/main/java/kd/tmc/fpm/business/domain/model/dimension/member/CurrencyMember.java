/*
 * Currency member; it only overrides create() so that copy() returns a CurrencyMember.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * 币别维度
 */
public class CurrencyMember extends DimMember {

    @Override
    protected DimMember create() {
        return new CurrencyMember();
    }
}

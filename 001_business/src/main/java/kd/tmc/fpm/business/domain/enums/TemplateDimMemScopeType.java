/*
 * Wraps the four template dimension member scopes around DimensionMemberScopeEnum. It keeps the
 * wrapped constant itself rather than a copied string, so getNumber asks it for its value on every
 * call. getScopeEnum hands back that constant for code that needs it.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;

public enum TemplateDimMemScopeType implements ITypeEnum {

	DIRECT_SUB_LEVEL(DimensionMemberScopeEnum.DIRECT_SUB_LEVEL),
	SUM_NODE_THIS_LEVEL(DimensionMemberScopeEnum.SUM_NODE_THIS_LEVEL),
	FIXED_MEMBER(DimensionMemberScopeEnum.FIXED_MEMBER),
    SELECT_WHEN_VIEWING(DimensionMemberScopeEnum.SELECT_WHEN_VIEWING);
    
    private DimensionMemberScopeEnum scopeEnum;

    TemplateDimMemScopeType(DimensionMemberScopeEnum scopeEnum) {
        this.scopeEnum = scopeEnum;
    }

	@Override
	public String getNumber() {
		return scopeEnum.getValue();
	}

	public DimensionMemberScopeEnum getScopeEnum() {
		return scopeEnum;
	}
}

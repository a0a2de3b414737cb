/*
 * Two summary plan sum types, whose number returned by getNumber is the constant's name as a
 * string.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SumPlanSumType implements ITypeEnum {
	
	REPORTPLAN("REPORTPLAN"),CHANGEPLAN("CHANGEPLAN");
	
	private String number;
    
    SumPlanSumType(String _number) {
        this.number = _number;
    }

	@Override
	public String getNumber() {
		return number;
	}

}

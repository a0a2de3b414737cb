/*
 * Five flow types of a subject, exposed through getNumber as the letters "A" to "E" in declaration
 * order.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SubjectFlowType implements ITypeEnum {
	
	BALANCE("A"),INFLOW("B"),OUTFLOW("C"),NONLIMIT("D"), NETINFLOW("E");
	
	private String number;
    
    SubjectFlowType(String _number) {
        this.number = _number;
    }

	@Override
	public String getNumber() {
		return number;
	}

}

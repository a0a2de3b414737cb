/*
 * Three consult seat positions (before, center and after), whose numbers are copied once from the
 * corresponding TemplateConsultSeatEnum values when the enum is initialized.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.TemplateConsultSeatEnum;

public enum TemplateConsultSeatType implements ITypeEnum {
	BEFORE(TemplateConsultSeatEnum.BEFORE),
	CENTER(TemplateConsultSeatEnum.CENTER),
	AFTER (TemplateConsultSeatEnum.AFTER);

	private String number;

	TemplateConsultSeatType(TemplateConsultSeatEnum consultSeatEnum) {
		this.number = consultSeatEnum.getValue();
	}

	@Override
	public String getNumber() {
		return number;
	}
}

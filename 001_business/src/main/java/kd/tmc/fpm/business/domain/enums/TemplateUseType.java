/*
 * Four template uses whose numbers are copied from TemplateUsesEnum when the enum is initialized.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public enum TemplateUseType implements ITypeEnum {
	PLANING(TemplateUsesEnum.PLANING), 
	SUMMARY(TemplateUsesEnum.SUMMARY),
	ANALYSIS(TemplateUsesEnum.ANALYSIS),
	STATISTIC(TemplateUsesEnum.STATISTIC);
	
	private String number;
	@Override
	public String getNumber() {
		return number;
	}

	private TemplateUseType(TemplateUsesEnum templateUsesEnum) {
		this.number = templateUsesEnum.getValue();
	}
	
	/**
	 * Treats two uses as statistical: true for ANALYSIS and STATISTIC, false for PLANING and
	 * SUMMARY.
	 */
	public boolean isStatistic() {
		return this == ANALYSIS || this == STATISTIC;
	}
}

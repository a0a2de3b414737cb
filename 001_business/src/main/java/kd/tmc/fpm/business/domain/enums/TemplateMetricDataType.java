/*
 * Data type of a template metric, money or percent, with each number taken from
 * MetricMemberDataTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.MetricMemberDataTypeEnum;

public enum TemplateMetricDataType implements ITypeEnum {
	MONEY(MetricMemberDataTypeEnum.MONEY), 
	PERCENT(MetricMemberDataTypeEnum.PERCENT) ;
	
    private String number;
    
    TemplateMetricDataType(String _number) {
        this.number = _number;
    }
    
    TemplateMetricDataType(MetricMemberDataTypeEnum metricMemberDataTypeEnum) {
        this.number = metricMemberDataTypeEnum.getValue();
    }

	@Override
	public String getNumber() {
		return number;
	}
	
	/**
	 * Identity comparison is enough for enum constants: only PERCENT returns true and MONEY
	 * returns false.
	 */
	public boolean isPercent() {
		return this == PERCENT;
	}
}

/*
 * Records how a collection entry was created, copying each code from InoutCollectDataSourceEnum's
 * getCode when the constant is built.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

public enum DataSourceType implements ITypeEnum {
    HAND_NEW(InoutCollectDataSourceEnum.HAND_NEW), // 手工新增
    CRON_PLAN(InoutCollectDataSourceEnum.CRON_PLAN), // 未来计划转入
    INTELLIGENT_COLLECT(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT); // 智能收集

    private String number;

    DataSourceType(InoutCollectDataSourceEnum dataSourceEnum) {
        // Read once at creation and held in number for getNumber.
        this.number = dataSourceEnum.getCode();
    }

    DataSourceType(String number) {
        this.number = number;
    }


    @Override
    public String getNumber() {
        return this.number;
    }
}

/*
 * Names the two period control strategies, current-period control and detail-period control, with
 * a camel-case string number for each.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 周期控制策略
 *
 * CurrentControl:为控制所在周期，提供方案中所选的周期数，也就是只做当期控制
 *
 * DetailPeriodControl: 为明细周期控制，从粒度是年到明细周期全部提供周期，做控制，
 * 比如，控制期间为2022年，方案粒度是月，那么2022年1月、2022年2月...2022年12月均会做控制。
 *
 */
public enum PeriodControlStrategyType implements ITypeEnum{

    CURRENT_CONTROL("CurrentControl"),
    DETAIL_PERIOD_CONTROL("DetailPeriodControl"),

    ;
    private String number;

    PeriodControlStrategyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}

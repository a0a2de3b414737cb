/*
 * Maps the two sub-limit check modes to SummaryConfigCheckSubLimitEnum's values, exposed via
 * getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;

public enum CheckSubLimitType implements ITypeEnum {
    ONLY_SUM_AUDIT(SummaryConfigCheckSubLimitEnum.ONLY_SUM_AUDIT), //仅合并审核
    SUM_AND_CHECK_MAIN_LIMIT(SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT); //合并且校验主表额度
    private String number;

    @Override
    public String getNumber() {
        return this.number;
    }

    /**
     * This is the only constructor, so every code comes from the shared enum.
     */
    CheckSubLimitType(SummaryConfigCheckSubLimitEnum subLimitEnum) {
        this.number = subLimitEnum.getValue();
    }
}

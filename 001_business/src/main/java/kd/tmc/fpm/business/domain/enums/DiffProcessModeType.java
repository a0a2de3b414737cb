/*
 * Lists the difference handling modes for internal cancellation rules: offset on the inflow side,
 * on the outflow side or in full, or generate the difference on one side. Each code comes from
 * InternalCancelRuleDiffProcessModeEnum's getValue.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InternalCancelRuleDiffProcessModeEnum;

public enum DiffProcessModeType implements ITypeEnum {
    BIG(InternalCancelRuleDiffProcessModeEnum.BIG), // 流入方对冲
    SMALL(InternalCancelRuleDiffProcessModeEnum.SMALL), // 流出方对冲
    FULLOFFSET(InternalCancelRuleDiffProcessModeEnum.FULLOFFSET), // 全额对冲
    INFLOWDIFF(InternalCancelRuleDiffProcessModeEnum.INFLOWDIFF), // 流入方差异生成
    OUTFLOWDIFF(InternalCancelRuleDiffProcessModeEnum.OUTFLOWDIFF); // 流出方差异生成

    private String number;

    DiffProcessModeType(InternalCancelRuleDiffProcessModeEnum processModeEnum) {
        this.number = processModeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

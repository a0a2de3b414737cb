/*
 * Lists the auxiliary field kinds by the code taken from AuxiliaryFieldTypeEnum's getValue, read
 * back through getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;

public enum AuxiliaryFieldType implements ITypeEnum {
    REMARK(AuxiliaryFieldTypeEnum.REMARK), // 备注
    DIFFERENT_REASON(AuxiliaryFieldTypeEnum.DIFFERENT_REASON), // 差异原因
    EXTRA(AuxiliaryFieldTypeEnum.EXTRA), // 其他
    ADJUST_REASON(AuxiliaryFieldTypeEnum.ADJUST_REASON); // 调整原因

    private String number;

    AuxiliaryFieldType(String number) {
        this.number = number;
    }

    AuxiliaryFieldType(AuxiliaryFieldTypeEnum auxiliaryFieldType) {
        // Read once per constant at class initialization and kept in number.
        this.number = auxiliaryFieldType.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}

/*
 * Maps the four operator user types (customer, supplier, user, organisation) to string numbers
 * copied from the codes of the common InoutOpUserTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;

/**
 * @description 操作人员类型
 */
public enum OpUserType implements ITypeEnum {

    BD_CUSTOMER(InoutOpUserTypeEnum.BD_CUSTOMER),

    BD_SUPPLIER(InoutOpUserTypeEnum.BD_SUPPLIER),

    BOS_USER(InoutOpUserTypeEnum.BOS_USER),

    BOS_ORG(InoutOpUserTypeEnum.BOS_ORG);



    private String number;

    OpUserType(InoutOpUserTypeEnum opUserTypeEnum) {
        // Takes getCode() from the common enum, not a value, and each constant is built through
        // this constructor.
        this.number = opUserTypeEnum.getCode();
    }

    OpUserType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

}
